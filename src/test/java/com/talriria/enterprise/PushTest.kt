/*
 * Checks how the app reacts to pushes: a new token sent with the next login, video pushes that
 * ring and post a full-screen call notification (id 501) or, below Android 9, open the call screen
 * directly, and answer and reject actions that post a call status. It also covers call-rejected
 * pushes that stop the ring and close a call screen, chat pushes (id 1001) that open the chat and
 * broadcast a reload to the open list or dashboard, and any other push (id 201) opening Splash.
 */
package com.talriria.enterprise

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talriria.enterprise.activities.ChatActivityPage
import com.talriria.enterprise.activities.ICEVideoIncomingCallActivity2
import com.talriria.enterprise.activities.PatientDashboard
import com.talriria.enterprise.activities.PatientListingActivity
import com.talriria.enterprise.activities.Splash
import com.talriria.enterprise.activities.VideoChatActivity
import com.talriria.enterprise.firebase.ICEFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class PushTest : CallsAppTest() {
    /**
     * The string extras a video push must carry unchanged into the incoming-call screen; comparing
     * data.filterKeys with associateWith checks each of them by key.
     */
    private val extras = listOf("accesstoken", "roomname", "userkey", "userImg", "name", "usertype", "participationkey")

    @Test
    fun newTokenGoesToTheBackendOnTheNextCall() {
        // The token reaches the service before sign-in; the test expects the next login post to
        // carry it in apiInfo.devicetoken.
        Robolectric.buildService(ICEFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-7")
        signIn()
        assertEquals("fcm-token-7", posts.first { it.path == "login" }.body.getAsJsonObject("apiInfo")["devicetoken"].asString)
    }

    @Test
    fun videoPushRingsAndShowsTheCallNotificationOrBelowAndroid9TheCallScreen() {
        signIn()
        val data = videoPush()
        push(data)
        // The push alone starts the app's shared ringtone.
        assertTrue(app.appCallRingtone!!.isPlaying)
        val call = notifications.getNotification(501)
        // The channel has to be high importance for the heads-up and full-screen display.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("Enterprise Video Channel").importance)
        // The full-screen intent targets the incoming-call screen with the push's call fields as
        // extras.
        val screen = shadowOf(call.fullScreenIntent).savedIntent
        assertEquals(ICEVideoIncomingCallActivity2::class.java.name, screen.component!!.className)
        assertEquals(data.filterKeys { it in extras }, extras.associateWith { screen.getStringExtra(it) })
        // The heads-up view is a RemoteViews; apply inflates it into a throwaway parent so its
        // text can be read.
        val heads = call.headsUpContentView.apply(app, FrameLayout(app))
        assertEquals("Omar Reid is calling", heads.findViewById<TextView>(R.id.text).text.toString())

        // Cleared first, so the 501 check below shows that this second push posted no
        // notification.
        notificationManager.cancelAll()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Android 8.1 (O_MR1) only around this push and restored in finally,
        // so later tests see the real level; at that level the push opens the call screen itself.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            push(data)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val started = started<ICEVideoIncomingCallActivity2>()
        assertEquals(data.filterKeys { it in extras }, extras.associateWith { started.getStringExtra(it) })
        assertNull(notifications.getNotification(501))
    }

    @Test
    fun answerFromTheNotificationAcceptsAndOpensTheVideoCallRejectOnlyRejects() {
        signIn()
        // The answer round uses usertype orguser and the reject round uses patient, so both URL
        // families are covered.
        for (answer in listOf(true, false)) {
            newRingtone()
            // Any caller type other than "orguser" goes to the "user" family.
            val data = videoPush() + ("usertype" to if (answer) "orguser" else "patient")
            push(data)
            drain()
            assertTrue(app.appCallRingtone!!.isPlaying)
            val heads = notifications.getNotification(501).headsUpContentView.apply(app, FrameLayout(app))
            heads.findViewById<View>(if (answer) R.id.answerText else R.id.rejectText).performClick()
            // Exactly one videocall post per round; clearPosts at the end keeps the next round's
            // single() from also seeing this one.
            val post = posted("videocall/").single()
            // The path is family/updatecallstatus/roomname, for example
            // videocall/user/updatecallstatus/<roomname> on reject.
            assertEquals((if (answer) "videocall/orguser" else "videocall/user") + "/updatecallstatus/" + data["roomname"], post.path)
            // Answering posts callstatus "2" and rejecting posts "4", with the recorded status "1"
            // in both cases.
            assertEquals(if (answer) "2" else "4", post.params["callstatus"].asString)
            assertEquals(data["participationkey"], post.params["participationkey"].asString)
            assertEquals("1", post.status)
            // Either choice stops the ring and removes the call notification.
            assertFalse(app.appCallRingtone!!.isPlaying)
            assertNull(notifications.getNotification(501))
            if (answer) {
                val started = started<VideoChatActivity>()
                // NEW_TASK is required because the video screen is started from outside an
                // activity.
                assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
                // The caller's usertype is passed on as the type extra.
                assertEquals(listOf(data["accesstoken"], data["roomname"], data["userkey"], "orguser", data["participationkey"]),
                    listOf("accesstoken", "roomname", "userkey", "type", "participationkey").map { started.getStringExtra(it) })
            } else {
                assertNull(nextStarted())
            }
            clearPosts()
        }
    }

    @Test
    fun callRejectedPushStopsTheRingAndClosesTheCallScreenShowing() {
        signIn()
        // Granted up front, so no permission request has to be answered while the screens are set
        // up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val data = videoPush()
        // The same callrejected push must close either screen: the incoming-call one or the video
        // call itself.
        for (screen in listOf(ICEVideoIncomingCallActivity2::class.java, VideoChatActivity::class.java)) {
            newRingtone()
            push(data)
            // Each screen gets the call fields plus type orguser, as if it had been opened from
            // the push.
            val intent = Intent(app, screen).putExtra("type", "orguser")
            data.forEach { (key, value) -> intent.putExtra(key, value) }
            val shown = Robolectric.buildActivity(screen, intent).setup()
            assertTrue(app.appCallRingtone!!.isPlaying)
            // A callrejected push carries only its type.
            push("type" to "callrejected")
            assertFalse(app.appCallRingtone!!.isPlaying)
            assertTrue(notifications.allNotifications.isEmpty())
            assertTrue(shown.get().isFinishing)
            // The screen is run down to destroyed so it does not live on into the next round.
            shown.pause().stop().destroy()
        }
        // Across both rounds exactly one videocall post is recorded, with callstatus "3".
        assertEquals("3", posted("videocall/").single().params["callstatus"].asString)
    }

    @Test
    fun chatPushShowsANotificationThatOpensTheChatAndTellsTheOpenListOrDashboardToReload() {
        // Before sign-in a chat push posts no notification.
        push("type" to "chat", "title" to "Omar Reid", "body" to "Hello", "userkey" to "ou-1002")
        assertNull(notifications.getNotification(1001))
        signIn()
        push("type" to "chat", "title" to "Omar Reid", "body" to "Hello", "userkey" to "ou-1002")
        // The content intent opens ChatActivityPage for the sender's key with CLEAR_TOP, so
        // activities above an existing chat are cleared.
        val open = shadowOf(notifications.getNotification(1001).contentIntent).savedIntent
        assertEquals(ChatActivityPage::class.java.name, open.component!!.className)
        assertEquals("ou-1002", open.getStringExtra("sharedUserKey"))
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        notificationManager.cancelAll()

        // On the lists and dashboards the notification shows and the screen is told to reload.
        val screens = mapOf(
            Intent(app, PatientListingActivity::class.java).putExtra("modulefunction", "users") to "EnterpriseChatReceiverMain",
            Intent(app, PatientDashboard::class.java).putExtra("userkey", "pt-001") to "EnterpriseChatReceiverPat")
        for ((intent, action) in screens) {
            // Class.forName turns the intent's component back into a class, so one loop builds
            // both screens.
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
            push("type" to "chat", "title" to "Omar Reid", "body" to "Hello", "userkey" to "ou-1002")
            assertNotNull(notifications.getNotification(1001))
            // The last broadcast sent must be the reload action for that screen.
            assertEquals(action, shadowOf(app).broadcastIntents.last().action)
            notificationManager.cancelAll()
            screen.pause()
        }
    }

    @Test
    fun otherPushesShowANotificationThatOpensTheApp() {
        // A news push and a push with no type both get the generic notification, id 201, showing
        // the body and opening Splash.
        for (data in listOf(mapOf("type" to "news", "title" to "Rota", "body" to "New rota"), mapOf("title" to "Rota", "body" to "New rota"))) {
            push(data)
            val shown = notifications.getNotification(201)
            assertEquals("New rota", shown.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(Splash::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
            notificationManager.cancelAll()
        }
    }
}
