/*
 * Singleton dialog click listener that dismisses the dialog whichever button is pressed.
 */
package com.talriria.enterprise.activities

import android.content.DialogInterface

internal object PickerDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

        dialog.dismiss()
    }

}
