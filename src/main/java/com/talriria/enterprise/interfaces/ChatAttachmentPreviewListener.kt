/*
 * Callback reporting a tapped chat document's view, position and section.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface ChatAttachmentPreviewListener {
    fun onChatDocumentClicked(v: View, position: Int, section : Int)
}
