/*
 * Callback reporting which parent row of the main file list was tapped.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface FileMainParentListListener {
    fun onParentFileItemClicked(mview: View, pos: Int)
}
