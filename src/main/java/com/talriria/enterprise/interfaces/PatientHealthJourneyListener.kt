/*
 * Callback reporting which patient health journey list row was tapped.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface PatientHealthJourneyListener {
    fun onPatientHealthJourneyListItemClicked(mview: View, pos: Int)
}
