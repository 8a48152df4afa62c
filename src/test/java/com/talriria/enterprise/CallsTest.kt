/*
 * Drives the app's video and voice call screens end to end against the test backend. The JSON
 * posts recorded by CallsAppTest are the evidence for each step. An incoming call enters as a
 * push, which shows notification 501; its full-screen intent opens the incoming screen. Accept,
 * reject and hang-up must each post a call status to the videocall paths. Voice calls check the
 * caller-state text as it moves from ringing to a running timer. The calling service's static
 * sign-in flag is reset before each test, so each test signs in on its own.
 */
package com.talriria.enterprise

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talriria.enterprise.activities.ICEVideoIncomingCallActivity2
import com.talriria.enterprise.activities.OrgUsersDashboard
import com.talriria.enterprise.activities.PatientDashboard
import com.talriria.enterprise.activities.VideoChatActivity
import com.talriria.enterprise.activities.VideoChatAudioFocusListener
import com.talriria.enterprise.plivoutil.PlivoCallActivity_k
import com.talriria.enterprise.plivoutil.Utils
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

class CallsTest : CallsAppTest() {
    /**
     * Read anew on each use, so it always reflects the current app's AudioManager.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** The calling service's sign-in flag is static: a new app starts signed out. */
    @Before
    fun signedOut() = Utils.setLoggedinStatus(false)

    /**
     * Opens the screen from the saved intent inside the notification's full-screen PendingIntent,
     * rather than by tapping the notification.
     */
    private fun incomingScreen(data: Map<String, String>): ActivityController<ICEVideoIncomingCallActivity2> {
        push(data)
        return Robolectric.buildActivity(ICEVideoIncomingCallActivity2::class.java,
            shadowOf(notifications.getNotification(501).fullScreenIntent).savedIntent).setup()
    }

    @Test
    fun incomingCallScreenShowsTheCallerAndAcceptOpensTheVideoCall() {
        signIn()
        val data = videoPush()
        val screen = incomingScreen(data)
        val activity = screen.get()
        assertEquals("Omar Reid", activity.findViewById<TextView>(R.id.profilename).text.toString())
        waitUntil { activity.window.decorView.photoShown(R.id.profileimage) }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Clears activities started so far, so started() below sees only the one that accept
        // starts.
        drain()
        activity.findViewById<View>(R.id.acceptImage).performClick()
        assertFalse(app.appCallRingtone!!.isPlaying)
        assertNull(notifications.getNotification(501))
        val video = started<VideoChatActivity>()
        val post = posted("videocall/").single()
        assertEquals("videocall/orguser/updatecallstatus/" + data["roomname"], post.path)
        // Accepting posts call status "2" with the callee's participation key from the push.
        assertEquals(listOf("2", data["participationkey"]), listOf(post.params["callstatus"].asString, post.params["participationkey"].asString))
        assertTrue(video.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The push's extras are forwarded unchanged to the video screen, with type taken from the
        // push's usertype.
        assertEquals(listOf(data["accesstoken"], data["roomname"], data["userkey"], "orguser", data["participationkey"]),
            listOf("accesstoken", "roomname", "userkey", "type", "participationkey").map { video.getStringExtra(it) })
        assertTrue(activity.isFinishing)
        screen.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun incomingCallScreenRejectClosesItAFailedPostKeepsIt() {
        signIn()
        // Two cases, each on a room just created. With "known", usertype is patient, so the post
        // goes to the user path and the backend replies status "1". With "gone", the room name is
        // one the backend lacks, so it replies "0" and the screen stays open.
        for (room in listOf("known", "gone")) {
            val data = videoPush() + if (room == "gone") ("roomname" to "room-gone") else ("usertype" to "patient")
            val activity = incomingScreen(data).get()
            activity.findViewById<View>(R.id.rejectImage).performClick()
            // A dialog covers the screen while the reject post is in flight and hides once the
            // reply arrives.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertNull(notifications.getNotification(501))
            val post = posted("videocall/").single()
            assertEquals((if (room == "gone") "videocall/orguser" else "videocall/user") + "/updatecallstatus/" + data["roomname"], post.path)
            assertEquals(listOf("4", if (room == "known") "1" else "0"), listOf(post.params["callstatus"].asString, post.status))
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
            assertEquals(room == "known", activity.isFinishing)
            assertNull(nextStarted())
            // Waits for every reply, then empties the record, so the next pass's single() sees
            // only its own post.
            clearPosts()
        }
    }

    private fun videoCall(intent: Intent) = Robolectric.buildActivity(VideoChatActivity::class.java, intent).setup()

    private fun status(call: ActivityController<VideoChatActivity>) =
        call.get().findViewById<TextView>(R.id.callStatusText).text.toString()

    @Test
    fun outgoingVideoCallFromACoreCareMemberCreatesTheRoomJoinsAndEndsWithStatus3() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A front-facing camera is registered so the video screen has a camera to capture from.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        val patient = launch<PatientDashboard>(Intent(app, PatientDashboard::class.java).putExtra("userkey", "pt-001"))
        val members = patient.findViewById<RecyclerView>(R.id.corecare_recyclerView)
        waitUntil { patient.findViewById<View>(R.id.topLayerCoreCare).visibility == View.VISIBLE }
        patient.findViewById<View>(R.id.topLayerCoreCare).performClick()
        // Waits until the first core care member's row is bound before tapping its video tab.
        waitUntil { members.findViewHolderForAdapterPosition(0) != null }
        drain()
        members.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.videoTabLayout).performClick()
        // Drops the dashboard's own posts, so the only videocall post left is the room creation.
        clearPosts()
        val call = videoCall(started<VideoChatActivity>())
        waitUntil { status(call) == "Connected" }
        val create = posted("videocall/").single()
        // Path and foruser are joined so one assert checks both the caller type and the called
        // member.
        assertEquals("videocall/user/createroom/cc-2001|pt-001", create.path + "|" + create.params["foruser"].asString)
        val focus = shadowOf(audio).lastAudioFocusRequest
        assertEquals(listOf<Any>(VideoChatAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT),
            listOf(focus.listener, focus.streamType, focus.durationHint))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)

        call.get().findViewById<View>(R.id.endCallButton).performClick()
        assertTrue(call.get().isFinishing)
        call.pause().stop().destroy()
        // The second videocall post is the hang-up; it carries status "3" and the participation
        // key the create reply returned.
        val end = posted("videocall/", 2)[1]
        assertEquals("videocall/user/updatecallstatus/" + create.replied("roomname"), end.path)
        assertEquals(listOf("3", create.replied("participationkey"), "1"),
            listOf(end.params["callstatus"].asString, end.params["participationkey"].asString, end.status))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        // Ending the call restores the normal audio mode and speaker, and gives up the focus it
        // requested.
        assertEquals(VideoChatAudioFocusListener, shadowOf(audio).lastAbandonedAudioFocusListener)
    }

    @Test
    fun videoCallClosesWhenTheRemoteSideLeavesAndNeverStartsWithoutPermissionOrCallee() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val data = videoPush()
        val incoming = Intent(app, VideoChatActivity::class.java).putExtra("type", "orguser")
        listOf("accesstoken", "roomname", "userkey", "participationkey").forEach { incoming.putExtra(it, data[it]) }
        val call = videoCall(incoming)
        waitUntil { status(call) == "Connected" }
        // The remote party leaves: the room tells the screen's listener.
        fun field(name: String) = VideoChatActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(call.get())
        // The participant's contents do not matter to the check, so it is built through its
        // no-argument constructor.
        val left = RemoteParticipant::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        (field("roomListener") as Room.Listener).onParticipantDisconnected(field("room") as Room, left)
        assertTrue(call.get().isFinishing)
        val end = posted("videocall/").single()
        assertEquals("videocall/orguser/updatecallstatus/" + data["roomname"], end.path)
        assertEquals(listOf("3", data["participationkey"], "1"),
            listOf(end.params["callstatus"].asString, end.params["participationkey"].asString, end.status))

        // A callee key the backend does not know closes the screen with a toast, without starting
        // a call.
        val unknown = videoCall(Intent(app, VideoChatActivity::class.java).putExtra("userkey", "pt-999").putExtra("type", "user"))
        waitUntil { unknown.get().isFinishing }
        assertEquals("Unknown user to call.", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toastMsg).text.toString())

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        clearPosts()
        val refused = videoCall(Intent(app, VideoChatActivity::class.java).putExtra("userkey", "pt-001").putExtra("type", "user"))
        val asked = shadowOf(refused.get()).lastRequestedPermission
        // The camera answer is denied and the audio answer granted; one denial is enough to close
        // the screen with the permissions message.
        refused.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertTrue(refused.get().isFinishing)
        assertEquals(app.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast())
    }

    private fun callerState(call: Activity) = call.findViewById<TextView>(R.id.caller_state)

    /** The voice call screen as a patient's dashboard starts it. */
    private fun voiceCall() = Robolectric.buildActivity(PlivoCallActivity_k::class.java, Intent(app, PlivoCallActivity_k::class.java)
        .putExtra("phoneNumber", "+15550201").putExtra("name", "Alice Archer").putExtra("imageLink", backend.baseUrl() + "img/pt-001.png"))

    @Test
    fun voiceCallRingsRunsAndEnds() {
        // Signs in to the calling service directly rather than through the sign-in screen, then
        // waits for the static flag.
        app.backend()!!.login()
        waitUntil { Utils.getLoggedinStatus() }
        // Only created at first, so the watcher is attached before start and records every later
        // state change.
        val call = voiceCall().create()
        assertEquals("Calling...", callerState(call.get()).text.toString())
        val states = mutableListOf<String>()
        callerState(call.get()).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) { states += s.toString() }
        })
        call.start().resume().visible()
        assertEquals("Alice Archer", call.get().findViewById<TextView>(R.id.caller_name).text.toString())
        assertEquals("+15550201", call.get().findViewById<TextView>(R.id.caller_number).text.toString())
        waitUntil { call.get().window.decorView.photoShown(R.id.caller_image) }
        // A timer showing 00:01 to 00:09 proves the call connected and the clock is ticking; the
        // first two states must be ringing, then 00:00.
        waitUntil { states.lastOrNull()?.matches(Regex("00:0[1-9]")) == true }
        assertEquals(listOf("Ringing...", "00:00"), states.take(2))

        call.get().findViewById<View>(R.id.end_call).performClick()
        assertTrue(call.get().isFinishing)
        call.pause().stop().destroy()
    }

    @Test
    fun voiceCallSignsInOnOpenWhenNeededAndClosesWhenTheSignInFails() {
        val failed = voiceCall().setup().get()
        // Delivers a failed sign-in result straight to the screen, which must close with a toast.
        failed.onLogin(false)
        assertTrue(failed.isFinishing)
        assertEquals("Unable to start the call.", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toastMsg).text.toString())

        // Clears the flag again, so the second screen has to sign in on its own before it leaves
        // "Calling...".
        signedOut()
        val signedIn = voiceCall().setup().get()
        waitUntil { Utils.getLoggedinStatus() && callerState(signedIn).text.toString() != "Calling..." }
        assertFalse(signedIn.isFinishing)
    }

    @Test
    fun aDeclinedCallFromTheDashboardClosesTheCallScreen() {
        signIn()
        // With the property set to the patient's number, the call is declined. The finally block
        // clears it so later tests in the same JVM are unaffected.
        System.setProperty("plivo.declining", "+15550201")
        try {
            val patient = launch<PatientDashboard>(Intent(app, PatientDashboard::class.java).putExtra("userkey", "pt-001"))
            waitUntil { patient.shown(R.id.profileFunctionsLayer) }
            drain()
            patient.findViewById<View>(R.id.callTabLayout).performClick()
            val call = Robolectric.buildActivity(PlivoCallActivity_k::class.java, started<PlivoCallActivity_k>()).setup().get()
            waitUntil { call.isFinishing }
            // The screen closes while still ringing, having never reached a timer.
            assertEquals("Ringing...", callerState(call).text.toString())
        } finally {
            System.clearProperty("plivo.declining")
        }
    }

    @Test
    fun aCallEndedInADashboardBringsBackItsViewsAndTabs() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Runs the same check on the patient and org-user dashboards, each with its own expected
        // number.
        for ((open, number) in listOf<Pair<() -> Activity, String>>(
                // The patient's call tab shows before its details arrive; the functions layer shows only once they have.
                { launch<PatientDashboard>(Intent(app, PatientDashboard::class.java).putExtra("userkey", "pt-001")).also { waitUntil { it.shown(R.id.profileFunctionsLayer) } } } to "+15550201",
                { launch<OrgUsersDashboard>(Intent(app, OrgUsersDashboard::class.java).putExtra("org_userkey", "ou-1002")) } to "+15550100123")) {
            val screen = open()
            waitUntil { screen.shown(R.id.callTabLayout) && Utils.getLoggedinStatus() }
            // Each dashboard declares its own public onClickBtnMakeCall, so it is found by name on
            // the runtime class.
            screen.javaClass.getMethod("onClickBtnMakeCall").invoke(screen)
            // Until a name is known, the embedded call view shows the dialled number in the name
            // field.
            assertEquals(number, screen.text(R.id.caller_name))
            waitUntil { callerState(screen).text.startsWith("00:") }
            screen.findViewById<View>(R.id.end_call).performClick()
            // After hang-up the embedded call views leave the hierarchy, so the lookup returns
            // null.
            waitUntil { screen.findViewById<View>(R.id.caller_name) == null }
            drain()
            // The call tab works again afterwards and opens the full call screen.
            screen.findViewById<View>(R.id.callTabLayout).performClick()
            started<PlivoCallActivity_k>()
        }
    }
}
