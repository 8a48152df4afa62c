/*
 * Callbacks for the child rows of a nested file list, covering item, settings and privacy taps,
 * each given the child position and its parent's position.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface FileMainChildListListener {
    fun onChildFileListItemClicked(mview: View, pos: Int, parentposition: Int)
    fun onChildFileSettingsClicked(mview: View, pos: Int,parentposition: Int)
    fun onChildFilePrivacyClicked(mview: View, pos: Int, parentposition: Int)
}
