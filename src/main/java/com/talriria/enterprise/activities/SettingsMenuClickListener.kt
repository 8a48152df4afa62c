/*
 * Singleton dialog click listener whose onClick is empty, so clicks trigger nothing.
 */
package com.talriria.enterprise.activities

import android.content.DialogInterface

internal object SettingsMenuClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }

}
