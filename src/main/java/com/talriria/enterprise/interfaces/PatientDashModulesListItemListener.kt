/*
 * Callback reporting which patient dashboard module row was tapped, by position.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface PatientDashModulesListItemListener {
    fun onPatientDashModuleListItemClicked(mview: View, pos: Int)
}
