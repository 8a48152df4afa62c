/*
 * Callbacks for the rows of a flat file list, covering item, settings and privacy taps by
 * position.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface FileSubListListener {
    fun onFileListItemClicked(mview: View, pos: Int)
    fun onFileSettingsClicked(mview: View, pos: Int)
    fun onFilePrivacyClicked(mview: View, pos: Int)
}
