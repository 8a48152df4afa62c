/*
 * Shows an incoming video call screen over the lock screen, waking the device and disabling the
 * keyguard while the ringtone plays. Caller details come from intent extras. Tapping accept or
 * reject stops the ringtone, cancels notification 501 and posts the chosen call status to the
 * server. When that succeeds, an accepted call passes the extras on to VideoChatActivity, while a
 * rejected call just closes the task. onDestroy undoes the wake lock, the keyguard change and the
 * ringtone.
 */
package com.talriria.enterprise.activities

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import retrofit2.Response

class ICEVideoIncomingCallActivity2 : BaseActivity() {

    var acceptImage: ImageView? = null
    var rejectImage: ImageView? = null
    private var mDelayHandler: Handler? = null
    private var keyLock: KeyguardManager.KeyguardLock? = null
    private var wakelock: PowerManager.WakeLock? = null
    var webmanager: WebManager = WebManager()
    /**
     * Holds the button choice: 2 for accept, 4 for reject. The response callback reads it to
     * decide whether to open the call screen. It stays 0 until a button is tapped.
     */
    var state: Int = 0
    var profileimage: ImageView? = null
    var ringtone: Ringtone? = null
    var profilename: TextView? = null
    var usertype: String? = null
    var name: String? = null
    var participationkey: String? = null
    var userImg: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        var pm = this@ICEVideoIncomingCallActivity2.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock has no timeout, so it stays held until onDestroy releases it.
        wakelock = pm!!.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG")
        wakelock!!.acquire();

        var kg = this@ICEVideoIncomingCallActivity2.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Kept in a field so onDestroy can re-enable the same keyguard lock.
        keyLock = kg!!.newKeyguardLock("TAG")
        keyLock?.disableKeyguard()

        setContentView(R.layout.video_incoming_activity)
        acceptImage = findViewById(R.id.acceptImage) as ImageView
        rejectImage = findViewById(R.id.rejectImage) as ImageView
        profileimage = findViewById(R.id.profileimage) as ImageView
        profilename = findViewById(R.id.profilename) as TextView
        // Each extra is copied only when present, so missing ones leave their fields null. The
        // button handlers force-unwrap usertype and participationkey, so both extras are expected
        // in the intent.
        if (intent.getStringExtra("name") != null) {
            name = intent.getStringExtra("name")
            profilename!!.setText("" + name)
        }
        if (intent.getStringExtra("usertype") != null) {
            usertype = intent.getStringExtra("usertype")
        }

        if (intent.getStringExtra("participationkey") != null) {
            participationkey = intent.getStringExtra("participationkey")
        }

        if (intent.getStringExtra("userImg") != null) {
            userImg = intent.getStringExtra("userImg")
            imageLoading(userImg!!, profileimage!!, PeltaRaXApplication.profile_pic_options, PeltaRaXApplication.imageLoader)
        }

        acceptImage!!.setOnClickListener {
            state = 2
            appref.playStopRingtone(false)
            showProgressDialog("Connecting . . .")
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(501)
            // The status string "2" matches state. The roomname extra is turned into text by
            // concatenation, so a missing value becomes the text "null".
            peocessVideoCallApi(usertype!!, "" + intent.extras!!.get("roomname"), "2",participationkey!!)
        }

        rejectImage!!.setOnClickListener {
            state = 4
            appref.playStopRingtone(false)
            showProgressDialog("Rejecting . . .")
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(501)
            peocessVideoCallApi(usertype!!, "" + intent.extras!!.get("roomname"), "4",participationkey!!)
        }
        appref.playStopRingtone(true)
    }


    /**
     * Builds a JSON body with callstatus and participationkey and chooses the endpoint from type.
     * Only "orguser" selects the organisation path; any other value uses the user path. For
     * example, type "orguser" and roomkey "abc" give "videocall/orguser/updatecallstatus/abc".
     */
    fun peocessVideoCallApi(type: String, roomkey: String, status: String,participationkey:String) {
        val request = JsonObject()
        request.addProperty("callstatus", "" + status)
        request.addProperty("participationkey", "" + participationkey)

        var url: String
        if (type == "orguser") {
            url = "videocall/orguser/updatecallstatus/$roomkey"
        } else {
            url = "videocall/user/updatecallstatus/$roomkey"
        }

        Log.e("VideoCallResponse_in", "------" + url)
        webmanager.Sessionrequestforuser(request, url, object : webservicelistener {
            override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                Log.e("VideoCallResponse_Su", "------" + response + " " + state)

                hideProgressDialog()

                // Only an accept opens the video chat. The extras are copied as strings, and
                // "type" is filled from the usertype extra. This screen is finished, with its task
                // removed on Lollipop and later, before the chat activity is started.
                if (state == 2) {
                    val callIntent = this@ICEVideoIncomingCallActivity2.intent
                    var intent: Intent = Intent(this@ICEVideoIncomingCallActivity2.applicationContext, VideoChatActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("accesstoken", "" + callIntent.extras!!.get("accesstoken"))
                    intent.putExtra("roomname", "" + callIntent.extras!!.get("roomname"))
                    intent.putExtra("userkey", "" + callIntent.extras!!.get("userkey"))
                    intent.putExtra("type", "" + callIntent.extras!!.get("usertype"))
                    intent.putExtra("participationkey", "" + callIntent.extras!!.get("participationkey"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                    startActivity(intent)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                }
            }

            // On failure only the dialog is hidden. The screen stays open with state already set
            // and the ringtone already stopped, so another tap sends the request again.
            override fun responsefailure(failuremessage: String) {
                Log.e("VideoCallResponse_Fa", "-----" + failuremessage)
                hideProgressDialog()
            }
        })
    }

    /**
     * Closes the screen the same way the response handler does, removing the task on Lollipop and
     * later.
     */
    internal val mRunnable: Runnable = Runnable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Force-unwraps the ringtone field, so it must be set before any call. Stop runs only when the
     * ringtone is playing.
     */
    fun playStopRingtone(playRing: Boolean) {
        if (playRing)
            ringtone!!.play()
        else if (ringtone!!.isPlaying)
            ringtone!!.stop()
    }

    /**
     * Releases what onCreate took: stops the ringtone, re-enables the keyguard and releases the
     * wake lock.
     */
    override fun onDestroy() {
        super.onDestroy()
        appref.playStopRingtone(false)
        keyLock?.reenableKeyguard()
        keyLock = null
        wakelock?.release()
    }
}
