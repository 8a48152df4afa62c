/*
 * Callback reporting a tapped chat list row's view, position and section.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface ChatListClickListener {
    fun onChatListClicked(v: View, position: Int, section : Int)
}
