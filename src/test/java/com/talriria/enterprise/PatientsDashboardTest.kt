/*
 * Tests the patient dashboard screen against the backend fixtures for patients pt-001 and pt-002:
 * profile text, tabs, module rows, and the core care team panel that expands and collapses. Each
 * test opens the dashboard, taps a view or row, and checks the activity started next with its
 * extras, or a toast when nothing should start. Video and phone actions need a permission answer
 * first, and each one uses its own request code: 1 for the dashboard's video tab, 2 for a member's
 * video, 43 for a member's call. The last test covers sign-in to the calling service after the
 * microphone prompt, and a reload triggered by a chat broadcast.
 */
package com.talriria.enterprise

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talriria.enterprise.activities.ChatActivityPage
import com.talriria.enterprise.activities.FileCabinetMain
import com.talriria.enterprise.activities.PatientChatMainList
import com.talriria.enterprise.activities.PatientDashboard
import com.talriria.enterprise.activities.PatientHealthJourney
import com.talriria.enterprise.activities.PatientModuleDetailsWeb
import com.talriria.enterprise.activities.VideoChatActivity
import com.talriria.enterprise.plivoutil.PlivoCallActivity_k
import com.talriria.enterprise.plivoutil.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PatientsDashboardTest : PatientsAppTest() {
    /**
     * Passes profileFunctionsLayer to openDashboard; pt-002 below is opened with open and then
     * waited on until that same layer is shown.
     */
    private fun openPatient(userkey: String) = openDashboard<PatientDashboard>("userkey" to userkey, R.id.profileFunctionsLayer)

    private fun PatientDashboard.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Gives the resource id of the drawable behind the arrow, so it can be compared with
     * R.drawable.arrow_to_down or arrow_to_right.
     */
    private fun PatientDashboard.coreCareArrow() = shadowOf(findViewById<View>(R.id.coreCareArrow).background).createdFromResId

    @Test
    fun dashboardShowsProfileTabsModulesAndCoreCareTeam() {
        val pd = openPatient("pt-001")
        // The patient's name is expected in both the page title and the profile name; the chat
        // badge for pt-001 reads "2".
        assertEquals(listOf("Alice Archer", "Alice Archer", "DOB: Jul 19, 1952", "Feeling good", "2"),
                listOf(R.id.pageTitleText, R.id.profileNameTextview, R.id.profileDOBTextView, R.id.moodText, R.id.chatBadgeCountText).map { pd.text(it) })
        assertTrue(listOf(R.id.chatBadgeCountText, R.id.chatTabLayout, R.id.callTabLayout, R.id.videoTabLayout, R.id.topLayerCoreCare).all { pd.shown(it) })
        assertEquals(listOf("Health journey", "File cabinet", "Care plan"), rowTexts(pd.list(R.id.modules_recyclerView), R.id.moduleLabelText))
        assertEquals("Core care team", pd.text(R.id.corcareTopLabelText))
        // Images arrive after the text, so this polls until all three photos are shown.
        waitUntil { listOf(R.id.profileimage, R.id.moodImage, R.id.corecareIconImage).all { pd.window.decorView.photoShown(it) } }
        // The core care team list starts collapsed and only the header row is visible.
        assertFalse(pd.shown(R.id.corecare_recyclerView))

        // The first tap opens the list and turns the arrow down; the second tap further on closes
        // it and turns the arrow right again.
        pd.tap(R.id.topLayerCoreCare)
        assertTrue(pd.shown(R.id.corecare_recyclerView))
        assertEquals(R.drawable.arrow_to_down, pd.coreCareArrow())
        val members = pd.list(R.id.corecare_recyclerView)
        assertEquals(listOf("Daughter", "Son"), rowTexts(members, R.id.coreCareRelationText))
        assertTrue(listOf(R.id.chatTabLayout, R.id.videoTabLayout, R.id.callTabLayout).all { members.row(0).shown(it) })
        // The second member, Son, has no video tab, while the first member has all three actions.
        assertFalse(members.row(1).shown(R.id.videoTabLayout))
        pd.tap(R.id.topLayerCoreCare)
        assertFalse(pd.shown(R.id.corecare_recyclerView))
        assertEquals(R.drawable.arrow_to_right, pd.coreCareArrow())

        // pt-002: buttons call "0", chat "1", video "0"; no badge, no core care team; one module
        val other = open<PatientDashboard>("userkey" to "pt-002")
        waitUntil { other.shown(R.id.profileFunctionsLayer) }
        assertEquals("Tired", other.text(R.id.moodText))
        // Only the chat tab stays visible for pt-002: call and video are hidden, and there is
        // neither a badge nor a core care header.
        assertEquals(listOf(true, false, false, false, false),
                listOf(R.id.chatTabLayout, R.id.callTabLayout, R.id.videoTabLayout, R.id.chatBadgeCountText, R.id.topLayerCoreCare).map { other.shown(it) })
        assertEquals(1, other.list(R.id.modules_recyclerView).adapter!!.itemCount)
    }

    @Test
    fun tabsStartChatCallAndVideoAfterPermission() {
        val pd = openPatient("pt-001")
        pd.tap(R.id.chatTabLayout)
        started<PatientChatMainList>("sharedUserKey" to "pt-001")
        pd.tap(R.id.callTabLayout)
        // The call extras carry the patient's phone, name and an image link built on the test
        // backend's base URL.
        started<PlivoCallActivity_k>("phoneNumber" to "+15550201", "name" to "Alice Archer", "imageLink" to backend.baseUrl() + "img/pt-001.png")

        pd.tap(R.id.videoTabLayout)
        // Denying the video permission (request code 1) must show the permissions_needed toast and
        // start nothing; the grant path is then checked by videoTabStartsVideo.
        answerPermissions(pd, 1, grant = false)
        assertEquals(pd.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
        videoTabStartsVideo(pd, "userkey" to "pt-001", "type" to "user")
    }

    @Test
    fun moduleRowsRouteByViewtypeAndApifunction() {
        val modules = openPatient("pt-001").list(R.id.modules_recyclerView)
        // Rows 0, 1 and 2 are Health journey, File cabinet and Care plan, and each row opens a
        // different screen with its own extras.
        modules.tap(0)
        started<PatientHealthJourney>("modulefunction" to "users/healthjourney/pt-001")
        modules.tap(1)
        started<FileCabinetMain>("userkey" to "pt-001")
        modules.tap(2)
        started<PatientModuleDetailsWeb>("viewlink" to backend.baseUrl() + "pages/care-plan", "headerLabel" to "Care plan")
    }

    @Test
    fun coreCareMembersStartChatVideoAndPhone() {
        val pd = openPatient("pt-001")
        pd.tap(R.id.topLayerCoreCare)
        val members = pd.list(R.id.corecare_recyclerView)
        members.tap(0, R.id.chatTabLayout)
        started<ChatActivityPage>("sharedUserKey" to "cc-2001", "foruser" to "pt-001", "groupkey" to "grp-2001")
        members.tap(0, R.id.videoTabLayout)
        // A member's video uses request code 2; once granted, the call targets that member,
        // cc-2001, for patient pt-001.
        answerPermissions(pd, 2, grant = true)
        started<VideoChatActivity>("userkey" to "cc-2001", "foruser" to "pt-001", "type" to "user")

        members.tap(1, R.id.callTabLayout)
        // Member 1 has no phone number, so tapping call shows this toast and starts nothing.
        assertEquals("Phone number unavalable.", toast())
        assertNull(nextStarted())
        members.tap(0, R.id.callTabLayout)
        // A member's phone call waits for request code 43; once granted, the dial intent uses
        // ACTION_CALL with a tel: URI for that member's number.
        answerPermissions(pd, 43, grant = true)
        val dial = nextStarted()!!
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:+15550301", dial.dataString)
    }

    @Test
    fun microphoneGrantStartsCallingLoginAndAChatPushReloads() {
        // The status is cleared first, so the wait below only passes if the granted microphone
        // permission leads to a login.
        Utils.setLoggedinStatus(false)
        val pd = openPatient("pt-001")
        // Opening the dashboard asks for exactly one permission, RECORD_AUDIO.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(pd).lastRequestedPermission.requestedPermissions.toList())
        waitUntil { Utils.getLoggedinStatus() }

        // The name is blanked so the reload is visible: only a fresh load after the broadcast can
        // put "Alice Archer" back.
        pd.findViewById<TextView>(R.id.profileNameTextview).text = ""
        broadcast("EnterpriseChatReceiverPat")
        waitUntil { pd.text(R.id.profileNameTextview) == "Alice Archer" }
    }
}
