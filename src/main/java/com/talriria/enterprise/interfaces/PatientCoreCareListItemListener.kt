/*
 * Callbacks for a core care list row: one for the row itself and one each for its email, chat,
 * phone and video actions, all by position.
 */
package com.talriria.enterprise.interfaces

import android.view.View

interface PatientCoreCareListItemListener {
    fun onCoreCareItemClicked(mview: View, pos: Int)
    fun onCoreCareEmailClicked(mview: View, pos: Int)
    fun onCoreCareChatClicked(mview: View, pos: Int)
    fun onCoreCarePhoneClicked(mview: View, pos: Int)
    fun onCoreCareVideoClicked(mview: View, pos: Int)

}
