/*
 * Handles Firebase Cloud Messaging data messages and routes each one by its "type" payload value.
 * "video" shows a heads-up incoming-call notification, or starts the call screen directly below
 * Android P. "callrejected" stops the ringtone, removes the call notification and closes an open
 * call screen. "chat" either broadcasts to the open screen or posts a notification, and any other
 * type posts a generic notification. onMessageReceived sets the shared appref and isInBackground
 * fields before its branches run, and both notification builders and the chat branch rely on that
 * order.
 */
package com.talriria.enterprise.firebase

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talriria.enterprise.R
import com.talriria.enterprise.activities.ChatActivityPage
import com.talriria.enterprise.activities.ICEVideoIncomingCallActivity2
import com.talriria.enterprise.activities.Splash
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.reciever.HeadsUpNotificationActionReceiver
import com.talriria.enterprise.reciever.IncomingCallReciever
import com.talriria.enterprise.utils.Constants

/*
 The class will receive the all FCM notifications
 if the app is in the Foreground, load activity, update UI
 if the app is in Background, create a Notification with activity
*/

class ICEFirebaseMessagingService : FirebaseMessagingService() {
    //region Companion Object
    companion object {
        private const val TAG = "ICE_FireBaseSerivce"
    }
    //endregion

    //region Variables
    lateinit var appref: PeltaRaXApplication
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    var receiver: IncomingCallReciever? = null
    /**
     * Same pairing as receiver: it is created and registered in onCreate and unregistered in
     * onDestroy.
     */
    var headsUpReceiver: HeadsUpNotificationActionReceiver? = null
    /**
     * Starts as true and is overwritten by isApplicationBroughtToBackground at the start of every
     * message, before the chat branch reads it.
     */
    internal var isInBackground = true
    //endregion

    //Lifecycle method
    override fun onCreate() {
        super.onCreate()
        // Both receivers must be registered here, because onDestroy unregisters both
        // unconditionally, and Android throws IllegalArgumentException for a receiver that was
        // never registered.
        configureReceiver()
        configureReceiverHeadsup()
    }

    /**
     * Called when message is received
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Only the keys are logged, the values carry access tokens
        Log.d(TAG, "Message data payload: " + remoteMessage.data.keys)

        // This must run before any branch, since showNotification and the chat checks read appref;
        // the !! throws if the application has not set appContext yet.
        appref = PeltaRaXApplication.appContext!! as PeltaRaXApplication
        // The Boolean result is ignored; the call is made for its side effect of setting
        // isInBackground.
        isApplicationBroughtToBackground(appref.applicationContext)

        //for video call, take the all PayLoad values and pass it to IncomingCallActivity
        if (remoteMessage.data["type"].equals("video")) {
            // A missing key becomes the four-letter text "null" through the string template, not
            // an empty string, so the call screen receives "null" for absent fields.
            var accesstoken: String = "${remoteMessage.data["accesstoken"]}"
            var roomname: String = "${remoteMessage.data["roomname"]}"
            var userkey: String = "${remoteMessage.data["userkey"]}"
            var usertype: String = "${remoteMessage.data["usertype"]}"
            var userImg: String = "${remoteMessage.data["userImg"]}"
            var nametxt: String = "${remoteMessage.data["name"]}"
            var participationkey: String = "${remoteMessage.data["participationkey"]}"

            // On P and above the call is shown as a full-screen heads-up notification; below P the
            // incoming-call activity is started straight from the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                showNotification(applicationContext, remoteMessage, false)
            }
            else {
                val i = Intent()
                // The package and class are given as literal strings, so renaming either one
                // requires this line to change too; showNotification uses the class reference
                // instead.
                i.setClassName("com.talriria.enterprise", "com.talriria.enterprise.activities.ICEVideoIncomingCallActivity2")
                i.putExtra("accesstoken", accesstoken)
                i.putExtra("roomname", "" + roomname)
                i.putExtra("userkey", "" + userkey)
                i.putExtra("userImg", "" + userImg)
                i.putExtra("name", "" + nametxt)
                i.putExtra("usertype", "" + usertype)
                i.putExtra("participationkey", "" + participationkey)
                // FLAG_ACTIVITY_NEW_TASK is required because a Service context has no activity
                // task to start into.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(i)
            }
        }
        else if (remoteMessage.data["type"].equals("callrejected")) {
            var currentActivityName = ""
            val am = PeltaRaXApplication.appContext!!.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val taskInfo = am.getRunningTasks(1)
            // This is the fully qualified class name ("" with no running task). It can only equal
            // the simple names compared below after the active activity replaces it.
            currentActivityName = taskInfo.firstOrNull()?.topActivity?.className ?: ""

            val myApp = PeltaRaXApplication.instance
            // The app's tracked active activity takes priority over the task-based name whenever
            // it is set.
            val currentActivity = myApp.activeActivity
            if(currentActivity!=null){
                currentActivityName = currentActivity.javaClass.simpleName
            }
            // The ringtone is stopped on every API level; only the notification removal below
            // depends on P.
            appref.playStopRingtone(false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With true, showNotification removes the call notification (id 501) only; chat
                // ones stay.
                showNotification(applicationContext, remoteMessage, true)
            }

            // The !! relies on the rule from the comment above: a simple name can match only after
            // currentActivity replaced the task name. For example, with
            // ICEVideoIncomingCallActivity2 active, that activity is finished.
            if(currentActivityName.equals("VideoChatActivity") || currentActivityName.equals("ICEVideoIncomingCallActivity") || currentActivityName.equals("ICEVideoIncomingCallActivity2")) {
                currentActivity!!.finish()
            }
        }

        //for chat notifications it will take title, body
        else if(remoteMessage.data["type"].equals("chat")){
            var title: String = "${remoteMessage.data["title"]}"
            var body: String = "${remoteMessage.data["body"]}"
            var chatuserkey: String = "${remoteMessage.data["userkey"]}"

            // Every chat message uses 1001 as both its notification id and its PendingIntent
            // request code, so a newer chat notification replaces the older one.
            var notifyid: String = "1001"
            if (remoteMessage.data["notificationid"] != null && "${remoteMessage.data["notificationid"]}".length == 0) {
            }

            // When no user is logged in, the chat message is dropped with no broadcast and no
            // notification.
            if(appref.isUserLogin) {
                var currentActivityName = ""
                val am =
                    PeltaRaXApplication.appContext!!.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                val taskInfo = am.getRunningTasks(1)
                currentActivityName = taskInfo.firstOrNull()?.topActivity?.className ?: ""

                val myApp = PeltaRaXApplication.instance
                val currentActivity = myApp.activeActivity
                if (currentActivity != null) {
                    currentActivityName = currentActivity.javaClass.simpleName
                }

                Log.e(
                    "Chat_info",
                    "" + isInBackground + " | " + currentActivityName + " | userkey =  " + chatuserkey + " | appref.currentChatKey = " + appref.currentChatKey + "- notifyId = " + notifyid + ""
                )

                if (remoteMessage.data["type"].equals("chat")) {

                        // This is the only case with no notification: the app is in the foreground
                        // on ChatActivityPage, and that page's currentChatKey matches the sender's
                        // userkey. In that case the page is told to refresh through the
                        // "EnterpriseChatReceiver" broadcast.
                        if (!isInBackground && currentActivityName.equals("ChatActivityPage") && chatuserkey.equals("" + appref.currentChatKey)) {
                            var sintent = Intent()
                            sintent.setAction("EnterpriseChatReceiver")
                            baseContext.sendBroadcast(sintent)
                        }
                    else if (!isInBackground && currentActivityName.equals("PatientListingActivity")) {
                        // On the listing and dashboard screens a notification is posted and a
                        // screen-specific broadcast action is sent, so each screen can react to
                        // its own action.
                        sendNotification(remoteMessage, title, body, notifyid, remoteMessage.data["type"]!!)
                        var sintent = Intent()
                        sintent.setAction("EnterpriseChatReceiverMain")
                        baseContext.sendBroadcast(sintent)
                    }
                    else if (!isInBackground && currentActivityName.equals("OrgUsersDashboard")) {
                        sendNotification(remoteMessage, title, body, notifyid, remoteMessage.data["type"]!!)
                        var sintent = Intent()
                        sintent.setAction("EnterpriseChatReceiverOrg")
                        baseContext.sendBroadcast(sintent)
                    }
                    else if (!isInBackground && currentActivityName.equals("PatientDashboard")) {
                        sendNotification(remoteMessage, title, body, notifyid, remoteMessage.data["type"]!!)
                        var sintent = Intent()
                        sintent.setAction("EnterpriseChatReceiverPat")
                        baseContext.sendBroadcast(sintent)
                    }

                    else {
                        // This covers the background case and every other screen, including
                        // ChatActivityPage open on a different user.
                        sendNotification(remoteMessage, title, body, notifyid, remoteMessage.data["type"]!!)
                    }
                } else {
                    sendNotification(remoteMessage, title, body, notifyid, remoteMessage.data["type"]!!)
                }
            }
        }
        else {
            // The "" + prefix turns a missing title or body into the text "null".
            var title : String  = ""+remoteMessage.data["title"];
            var body : String  = ""+remoteMessage.data["body"];

            // Any payload without a "type" key ends up here too. All non-chat, non-call types
            // share id 201 and replace each other.
            sendNotification(remoteMessage, title, body, "201", remoteMessage.data["type"] ?: "")
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // The notification payload is only logged; every field shown to the user comes from
            // the data map.
            Log.d(TAG, "Message Notification Body: " + it.body)
        }

    }


    // region private methods
    private fun configureReceiver() {
        val filter = IntentFilter()
        // Listens for this exact action string; the receiver sees only broadcasts that carry it.
        filter.addAction("com.talriria.enterprise.reciever.IncomingCallReciever")
        receiver = IncomingCallReciever()
        registerReceiver(receiver, filter)
    }

    private fun configureReceiverHeadsup() {
        val filter = IntentFilter()
        filter.addAction("com.talriria.enterprise.reciever.HeadsUpNotificationActionReceiver")
        headsUpReceiver = HeadsUpNotificationActionReceiver()
        registerReceiver(headsUpReceiver, filter)
    }

    /**
     * Called when the FCM registration token is generated or updated.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed token received")
        appref = PeltaRaXApplication.appContext!! as PeltaRaXApplication
        // The token is kept on the application object, where other code can read it as
        // fireBase_Id.
        appref.fireBase_Id = "" + token;

        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun scheduleJob() {
    }

    private fun sendRegistrationToServer(token: String?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the instances stored in onCreate; the order of the two calls does not
        // matter.
        unregisterReceiver(receiver)
        unregisterReceiver(headsUpReceiver)
    }
    //endregion

    //region Show Heads up Notification
    private fun showNotification(context: Context, remoteMessage: RemoteMessage, cancel_notification:Boolean) {
        // Reads the same payload keys as the pre-P branch of onMessageReceived, with the same
        // "null" text for missing keys.
        var accesstoken: String = "${remoteMessage.data["accesstoken"]}"
        var roomname: String = "${remoteMessage.data["roomname"]}"
        var userkey: String = "${remoteMessage.data["userkey"]}"
        var usertype: String = "${remoteMessage.data["usertype"]}"
        var userImg: String = "${remoteMessage.data["userImg"]}"
        var nametxt: String = "${remoteMessage.data["name"]}"
        var title: String = "${remoteMessage.data["title"]}"
        var participationkey: String = "${remoteMessage.data["participationkey"]}"


        // The explicit component means only HeadsUpNotificationActionReceiver gets the button
        // taps; the whole RemoteMessage travels as a Parcelable extra so the receiver can read the
        // call data.
        val acceptIntent = Intent(context, HeadsUpNotificationActionReceiver::class.java)
        acceptIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_RECEIVE_ACTION)
        acceptIntent.putExtra(Constants.FCM_DATA_KEY, remoteMessage)
        acceptIntent.action = "RECEIVE_CALL"

        val rejectIntent = Intent(context, HeadsUpNotificationActionReceiver::class.java)
        rejectIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_CANCEL_ACTION)
        rejectIntent.putExtra(Constants.FCM_DATA_KEY, remoteMessage)
        rejectIntent.action = "CANCEL_CALL"


        //The PendingIntents for the answer and reject buttons
        val callPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 1200, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        val cancelPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 1201, rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        // One custom layout serves as both the heads-up and the expanded view, with the answer and
        // reject texts wired to the two PendingIntents.
        val remoteView = RemoteViews(packageName, R.layout.notification_csmall)
        remoteView.setImageViewResource(R.id.image, R.mipmap.ic_launcher)
        remoteView.setTextViewText(R.id.title, "Video Call")
        remoteView.setTextViewText(R.id.text, "$title")
        remoteView.setOnClickPendingIntent(R.id.answerText, callPendingIntent)
        remoteView.setOnClickPendingIntent(R.id.rejectText, cancelPendingIntent)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager != null) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                // Re-creating a channel with an existing id keeps the importance, lights and
                // vibration it was first created with, so editing these values does not affect
                // installs where the channel already exists.
                val notificationChannel = NotificationChannel("Enterprise Video Channel", "Enterprise Video Channel", importance)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern = longArrayOf(500, 500, 500, 500, 500, 500, 500)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(notificationChannel)
            }

            val i = Intent (context, ICEVideoIncomingCallActivity2::class.java)
            i.putExtra("accesstoken", accesstoken)
            i.putExtra("roomname", "" + roomname)
            i.putExtra("userkey", "" + userkey)
            i.putExtra("userImg", "" + userImg)
            i.putExtra("name", "" + nametxt)
            i.putExtra("usertype", "" + usertype)
            i.putExtra("participationkey", "" + participationkey)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Request code 0 with FLAG_UPDATE_CURRENT means each new call's extras overwrite those
            // of the previous full-screen intent.
            val pendingIntent =
                PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
            Log.d("showNotification_a", "From: " + pendingIntent)

            var builder =
                androidx.core.app.NotificationCompat.Builder(context, "Enterprise Video Channel")
            builder!!.setSmallIcon(R.mipmap.ic_launcher)
            builder.setContentTitle("$title")
            builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
            builder.setAutoCancel(true)
            builder.setDefaults(Notification.FLAG_INSISTENT)
            builder.setCustomHeadsUpContentView(remoteView)
            builder.setCustomBigContentView(remoteView)
            // The full-screen intent opens ICEVideoIncomingCallActivity2 directly, for example
            // when the device is locked.
            builder.setFullScreenIntent(pendingIntent, true)

            // In cancel mode the notification built above is not posted; only id 501 is removed.
            // The call path and the reject path share that id.
            if(cancel_notification == true){
                notificationManager.cancel(501);
                Log.d("showNotification_a", "Notification Cancelled")
            }
            else {
                Log.d("showNotification_b", "Notification Showing")
                // The ringtone starts before the notification is posted; the "callrejected" branch
                // of onMessageReceived stops it with playStopRingtone(false).
                appref.playStopRingtone(true);
                notificationManager.notify(501, builder!!.build())
            }
        }
    }

    private fun showNotification() {
        // Starts the ringtone here, so appref must already have been set by onMessageReceived or
        // onNewToken.
        appref.playStopRingtone(true);

        val acceptIntent = Intent(this, HeadsUpNotificationActionReceiver::class.java)
        acceptIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_RECEIVE_ACTION)
        acceptIntent.putExtra(Constants.FCM_DATA_KEY, "")
        acceptIntent.action = "RECEIVE_CALL"

        //The PendingIntent for the answer button
        val callPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this, 1200, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val rejectIntent = Intent(this, HeadsUpNotificationActionReceiver::class.java)
        rejectIntent.putExtra(Constants.CALL_RESPONSE_ACTION_KEY, Constants.CALL_CANCEL_ACTION)
        rejectIntent.putExtra(Constants.FCM_DATA_KEY, "")
        rejectIntent.action = "CANCEL_CALL"
        //The PendingIntent for the reject button
        val cancelPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this, 1201, rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val remoteView = RemoteViews(packageName, R.layout.notification_csmall)
        remoteView.setImageViewResource(R.id.image, R.mipmap.ic_launcher)
        remoteView.setTextViewText(R.id.title, "Custom notification")
        remoteView.setTextViewText(R.id.text, "This is a custom layout")
        remoteView.setOnClickPendingIntent(R.id.answerText, callPendingIntent)
        remoteView.setOnClickPendingIntent(R.id.rejectText, cancelPendingIntent)


        //start with an activity if notification was clicked
        val intent = Intent(this, Splash::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        val pendingIntent =
            PendingIntent.getActivity(this, 500, intent, PendingIntent.FLAG_ONE_SHOT)

        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager != null) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(
                    "Enterprise ChannelTest",
                    "Enterprise ChannelTest", importance
                )
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern =
                    longArrayOf(500, 500, 500, 500, 500, 500, 500)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(notificationChannel)
            }

            // On Android O and above the channel's own sound settings apply, so setSound below
            // takes effect only on older versions.
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            var builder =
                androidx.core.app.NotificationCompat.Builder(this, "Enterprise ChannelTest")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("This is aTest message title")
                    .setContentText("This is a Test message text for descrption")
                    .setCustomHeadsUpContentView(remoteView)
                    .setCustomBigContentView(remoteView)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setFullScreenIntent(pendingIntent, true)
            // Id 500 keeps this notification separate from the call notification (501), so posting
            // one never replaces the other.
            notificationManager.notify(500, builder!!.build())
        }
    }
    //endregion

    //show Notification, when receive the PayLodas based on type
    private fun sendNotification(remoteMessage: RemoteMessage, title: String, messageBody: String, notifyid: String, notifytype: String) {

        val intent: Intent

        // Chat taps open ChatActivityPage for the sender through the sharedUserKey extra; every
        // other type opens Splash.
        if (notifytype.equals("chat")) {
            var chatuserkey: String = "${remoteMessage.data["userkey"]}"
            intent = Intent(this, ChatActivityPage::class.java)
            intent.putExtra("sharedUserKey", chatuserkey);
        } else {
            intent = Intent(this, Splash::class.java)
        }

        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity in the task
        // and clears the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id string doubles as the request code. For example, "1001" gives 1001 for chat and
        // "201" gives 201 for other types; a non-numeric id would make toInt throw
        // NumberFormatException.
        val pendingIntent = PendingIntent.getActivity(
            this, notifyid.toInt() /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // The channel id comes from a string resource, so changing that resource creates a new
        // channel instead of editing the old one.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var notificationBuilder =
            androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setStyle(
                    androidx.core.app.NotificationCompat.BigTextStyle()
                        .bigText(messageBody)
                )
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        var notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    channelId,
                    "PeltaRaEnterprise Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            notificationManager.createNotificationChannel(channel)
        }

        // The same integer serves as the notification id, so a later notification with that id
        // replaces an earlier one with the same id.
        notificationManager.notify(notifyid.toInt() /*ID of notification*/, notificationBuilder.build())
    }

    //if the app is in Background, then check give boolean value.
    private fun isApplicationBroughtToBackground(context: Context): Boolean {
        // The context parameter supplies only the package name; the ActivityManager comes from the
        // service's own applicationContext.
        val activityManager =
            applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = activityManager.getRunningTasks(1)
        // Examples: the top activity is in this app's package, so the result is false; another
        // app's activity is on top, so the result is true; no task is returned, so the result is
        // false.
        if (!tasks.isEmpty()) {
            val topActivity = tasks[0].topActivity
            // The !! throws if the first task reports no top activity.
            if (topActivity!!.packageName != context.packageName) {
                isInBackground = true
            } else {
                isInBackground = false
            }
        } else {
            isInBackground = false
        }
        return isInBackground
    }
}
