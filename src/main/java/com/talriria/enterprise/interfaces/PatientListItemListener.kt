/*
 * Callback reporting which patient list row was tapped, with its view.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface PatientListItemListener {
    fun onPatientListItemClicked(mview: View, pos: Int)

}
