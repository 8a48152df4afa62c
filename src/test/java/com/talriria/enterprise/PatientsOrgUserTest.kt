/*
 * Drives the org user dashboard through its tabs against the test backend and checks which screen
 * each tab starts and with which extras. openOrgUser signs in, opens OrgUsersDashboard for a key,
 * answers its microphone request (code 21) and waits for the chat tab. Online and offline users
 * differ in badge colour, call tab and video outcome. repliesWithout swaps the Retrofit client so
 * that later replies lose one field.
 */
package com.talriria.enterprise

import android.view.View
import android.widget.TextView
import com.talriria.enterprise.activities.ChatActivityPage
import com.talriria.enterprise.activities.OrgUsersDashboard
import com.talriria.enterprise.plivoutil.PlivoCallActivity_k
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PatientsOrgUserTest : PatientsAppTest() {
    /**
     * openDashboard grants the microphone and waits until the chat tab shows, which marks the
     * profile load as done.
     */
    private fun openOrgUser(key: String) = openDashboard<OrgUsersDashboard>("org_userkey" to key, R.id.chatTabLayout)

    /**
     * Reads the drawable resource the badge background was inflated from, so it can be compared
     * with circle_green or circle_red.
     */
    private fun OrgUsersDashboard.badge() = shadowOf(findViewById<View>(R.id.userOnlineBadge).background).createdFromResId

    @Test
    fun onlineOrgUserShowsProfileAndStartsChatCallAndVideo() {
        // ou-1002 is online in the backend's data: the title and name fields show the same value,
        // and designation and schedule come from the profile reply.
        val oud = openOrgUser("ou-1002")
        assertEquals(listOf("Omar Reid", "Omar Reid", "Physician", "Tue-Thu 09:00-17:00"),
                listOf(R.id.pageTitleText, R.id.userNameTextview, R.id.userDesignationTextView, R.id.userScheduleTextView).map { oud.text(it) })
        assertTrue(listOf(R.id.userOnlineBadge, R.id.callTabLayout, R.id.videoTabLayout).all { oud.shown(it) })
        assertEquals(R.drawable.circle_green, oud.badge())
        // The photo is polled with waitUntil rather than asserted once.
        waitUntil { oud.window.decorView.photoShown(R.id.orgUserImage) }

        oud.tap(R.id.chatTabLayout)
        started<ChatActivityPage>("sharedUserKey" to "ou-1002")
        // The call tab passes the phone, the name and an image link built as the backend base URL
        // plus img/<key>.png.
        oud.tap(R.id.callTabLayout)
        started<PlivoCallActivity_k>("phoneNumber" to "+15550102", "name" to "Omar Reid", "imageLink" to backend.baseUrl() + "img/ou-1002.png")
        // The first video tap raises the camera and microphone request (code 1); once it is
        // granted, that tap and the next one both start VideoChatActivity with type orguser.
        videoTabStartsVideo(oud, "org_userkey" to "ou-1002", "type" to "orguser")
    }

    @Test
    fun offlineOrgUserGetsTheOfflineMessageInsteadOfVideoAndAChatPushReloads() {
        val oud = openOrgUser("ou-1003")
        // ou-1003 is offline: red badge and no call tab.
        assertEquals(R.drawable.circle_red, oud.badge())
        assertFalse(oud.shown(R.id.callTabLayout))
        // Even with camera and microphone granted, an offline user gets the server's offline
        // message as a toast and no video screen.
        oud.tap(R.id.videoTabLayout)
        answerPermissions(oud, 1, grant = true)
        assertEquals("Paula is offline at the moment.", toast())
        assertNull(nextStarted())
        // The permissions are now held, so a second tap asks nothing and still starts nothing.
        oud.tap(R.id.videoTabLayout)
        assertNull(nextStarted())

        // Blanking the name means its return shows the chat broadcast caused a fresh profile load.
        oud.findViewById<TextView>(R.id.userNameTextview).text = ""
        broadcast("EnterpriseChatReceiverOrg")
        waitUntil { oud.text(R.id.userNameTextview) == "Paula Stone" }
    }

    @Test
    fun callAndVideoTabsWorkWhenTheServerLeavesOutThePhoneOrTheOfflineMessage() {
        // With "phone" renamed in every reply, the call tab still starts the call screen with the
        // name; the phone extra is not checked.
        repliesWithout("phone")
        openOrgUser("ou-1002").tap(R.id.callTabLayout)
        started<PlivoCallActivity_k>("name" to "Omar Reid")
        // This replaces the client again, so the phone is back and only videoofflinemsg is dropped
        // from here on.
        repliesWithout("videoofflinemsg")
        // The microphone was granted while answering the first dashboard, so this screen raises no
        // code-21 request, and waiting for the chat tab takes the place of openDashboard's load
        // wait.
        val oud = open<OrgUsersDashboard>("org_userkey" to "ou-1003")
        waitUntil { oud.shown(R.id.chatTabLayout) }
        oud.tap(R.id.videoTabLayout)
        answerPermissions(oud, 1, grant = true)
        // With no offline message in the reply, a second video tap for an offline user still
        // starts no screen.
        oud.tap(R.id.videoTabLayout)
        assertNull(nextStarted())
    }
}
