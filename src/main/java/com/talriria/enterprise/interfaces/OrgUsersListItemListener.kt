/*
 * Callback reporting which OrgUsers list row was tapped, with its view.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface OrgUsersListItemListener {
    fun onOrgUsersListItemClicked(mview: View, pos: Int)
}
