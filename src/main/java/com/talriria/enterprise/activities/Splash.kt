/*
 * Splash screen that records the device's Android ID on the application object, then opens the
 * next screen after a 2000 ms delay. onCreate posts mRunnable on a main-thread Handler, mRunnable
 * chooses AppLockMain or LoginActivity and finishes Splash, and onDestroy removes the pending
 * post. showNotification builds a high-importance call-style notification whose Answer and Reject
 * buttons send broadcasts to HeadsUpNotificationActionReceiver. configureReceiverHeadsup registers
 * that receiver at runtime, and getBitmapFromURL downloads and decodes an image.
 */
package com.talriria.enterprise.activities

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.talriria.enterprise.R
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.reciever.HeadsUpNotificationActionReceiver
import com.talriria.enterprise.utils.Constants

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Splash : BaseActivity() {
    /**
     * Milliseconds passed to postDelayed in onCreate.
     */
    private val SPLASH_DELAY: Long = 2000
    private var mDelayHandler: Handler? = null
    var peltaRaXApplication: PeltaRaXApplication? = null
    var headsUpReceiver: HeadsUpNotificationActionReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The cast and the !! both throw if appContext is null or is not an PeltaRaXApplication.
        peltaRaXApplication = PeltaRaXApplication.appContext as PeltaRaXApplication?
        peltaRaXApplication!!.deviceKey = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )


        // A Handler built with no Looper argument uses the calling thread's Looper, so mRunnable
        // later runs on the main thread here.
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // Leaving within the delay (Back) drops the pending start.
        mDelayHandler?.removeCallbacks(mRunnable)
        super.onDestroy()
    }

    internal val mRunnable: Runnable = Runnable {
        // This reduces to (touchId || numberLock) && isUserLogin: for example, numberLock true and
        // logged in goes to AppLockMain, while logged out goes to LoginActivity whatever the lock
        // settings.
        if (((appref.touchId && appref.numberLock) || appref.touchId || appref.numberLock)
            && (appref.isUserLogin)
        ) {
            val mainIntent = Intent(this@Splash, AppLockMain::class.java)
            // Tags the launch with key "fromPage" and value "Splash".
            mainIntent.putExtra("fromPage", "Splash")
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(mainIntent)
            // Finishing removes Splash from the back stack, so Back from the next screen does not
            // return here.
            finish()
        } else {
            val mainIntent = Intent(this@Splash, LoginActivity::class.java)
            startActivity(mainIntent)
            finish()
        }
    }

    private fun showNotification() {
        appref.playStopRingtone(true) //play ringing
        val CALL_CHANNEL = "Enterprise ChannelTest"

        val answerIntent = Intent(
            this,
            HeadsUpNotificationActionReceiver::class.java
        )

        answerIntent.putExtra(
            Constants.CALL_RESPONSE_ACTION_KEY,
            Constants.CALL_RECEIVE_ACTION
        )
        answerIntent.putExtra(Constants.FCM_DATA_KEY, "")
        // Distinct actions and request codes (1200, 1201) keep the answer and decline
        // PendingIntents separate; with FLAG_UPDATE_CURRENT, a matching one would have its extras
        // replaced.
        answerIntent.action = "RECEIVE_CALL"

        val declineIntent = Intent(
            this,
            HeadsUpNotificationActionReceiver::class.java
        )
        declineIntent.putExtra(
            Constants.CALL_RESPONSE_ACTION_KEY,
            Constants.CALL_CANCEL_ACTION
        )
        declineIntent.putExtra(Constants.FCM_DATA_KEY, "")
        declineIntent.action =
            "CANCEL_CALL"

        val answerPendingIntent: PendingIntent? = PendingIntent
            .getBroadcast(
                this,
                1200,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        val declinePendingIntent: PendingIntent? = PendingIntent
            .getBroadcast(
                this,
                1201,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Using RemoteViews to bind custom layouts into Notification
        val remoteViews: RemoteViews = RemoteViews(
            packageName,
            R.layout.notification_csmall
        )
        remoteViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher)
        remoteViews.setTextViewText(R.id.title, "Custom notification")
        remoteViews.setTextViewText(R.id.text, "This is a custom layout")
        remoteViews.setOnClickPendingIntent(R.id.answerText, answerPendingIntent)
        // Taps on these two views send the answer or decline broadcast.
        remoteViews.setOnClickPendingIntent(R.id.rejectText, declinePendingIntent)

        //Intents and Pending intents
        val notificationIntent =
            Intent(this, Splash::class.java)
        // If Splash is already in the task, the activities above it are cleared.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        val intent: PendingIntent = PendingIntent.getActivity(
            this, 500,
            notificationIntent, PendingIntent.FLAG_ONE_SHOT
        )

        //managing notifications with notification channel
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        if (notificationManager != null) {
            // Channels exist only from API 26; IMPORTANCE_HIGH is what lets the notification
            // appear as heads-up. Creating an existing channel again does not change its
            // importance, vibration or lights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Setup the channel
                    val channel = NotificationChannel(
                        CALL_CHANNEL,
                        CALL_CHANNEL, NotificationManager.IMPORTANCE_HIGH
                    )
                    channel.enableLights(true)
                    channel.lightColor = Color.BLUE
                    channel.enableVibration(true)
                    // The first value is a delay, and the values then alternate on and off: wait
                    // 500, vibrate 500, three times, then a final 500 ms pause.
                    channel.vibrationPattern = longArrayOf(
                        500,
                        500,
                        500,
                        500,
                        500,
                        500,
                        500
                    )
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(channel)
                }
            }

            // This must equal CALL_CHANNEL, or on API 26+ the notification has no created channel
            // to post to.
            val CHANNEL_ID = "Enterprise ChannelTest"

            // From API 26 the channel controls the sound, so setSound takes effect only on older
            // versions.
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("This is aTest message title")
                .setContentText("This is a Test message text for descrption")
                .setCustomHeadsUpContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setAutoCancel(true)
                .setSound(defaultSoundUri).setFullScreenIntent(intent, true)
            // Posting again with id 500 replaces this notification, and setAutoCancel removes it
            // when tapped.
            notificationManager.notify(500, builder.build())
        }
    }

    private fun configureReceiverHeadsup() {
        val filter = IntentFilter()
        // Only broadcasts whose action equals this exact string match this registration.
        filter.addAction("com.talriria.enterprise.reciever.HeadsUpNotificationActionReceiver")
        headsUpReceiver = HeadsUpNotificationActionReceiver()
        // The receiver stays registered until unregisterReceiver is called with headsUpReceiver.
        registerReceiver(headsUpReceiver, filter)


    }

    /**
     * Blocks while downloading, so it must run off the main thread. A null or malformed URL raises
     * MalformedURLException, an IOException, so it returns null; decodeStream also gives null when
     * the data is not an image.
     */
    fun getBitmapFromURL(strURL: String?): Bitmap? {
        try {
            val url = URL(strURL)
            val connection =
                url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            val myBitmap = input.use { BitmapFactory.decodeStream(it) }
            // The stream is already closed by use, so the connection can be released.
            connection.disconnect()
            return myBitmap
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }


}
