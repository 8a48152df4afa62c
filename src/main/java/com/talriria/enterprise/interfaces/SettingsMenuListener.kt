/*
 * Callback reporting which settings menu entry was tapped, by position.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface SettingsMenuListener {
    fun onSettingsMenuItemClicked(v: View, position: Int)
}
