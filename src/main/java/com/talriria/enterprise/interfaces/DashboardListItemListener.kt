/*
 * Callback reporting which dashboard module list row was tapped, with its view.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface DashboardListItemListener {
    fun onModuleListItemClicked(mview: View, pos: Int)
}
