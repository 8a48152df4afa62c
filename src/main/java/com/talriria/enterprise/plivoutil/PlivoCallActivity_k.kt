/*
 * Places one outgoing voice call through the shared PlivoBackEnd. onCreate makes this screen the
 * backend listener. It then dials at once if Utils reports a login, or logs in and dials from
 * onLogin. Backend events can arrive off the main thread, so each handler posts its work to
 * runOnUiThread. Ringing updates the status text, an answer starts a once-a-second elapsed timer,
 * and a hangup, rejection or invalid number closes the screen. Hold, mute and speaker keep local
 * flags and swap icons, and onDestroy hangs up any live call.
 */
package com.talriria.enterprise.plivoutil

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.plivo.endpoint.Incoming
import com.plivo.endpoint.Outgoing
import com.talriria.enterprise.R
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Voice call screen. Dials the "phoneNumber" extra through the calling service and shows "name" and
 * "imageLink"; the buttons are wired in the call layout through android:onClick.
 */
class PlivoCallActivity_k : BaseActivity(), PlivoBackEnd.BackendListener {

    var caller_name: TextView? = null
    var caller_state: TextView? = null
    var caller_image: ImageView? = null

    var phoneNumber = ""

    /**
     * This is non-null from makeCall until the call ends. onLogin uses it to avoid dialing twice,
     * and endCall clears it so one call is never hung up twice.
     */
    private var callData: Outgoing? = null
    private var callTimer: Timer? = null

    /**
     * These three flags only mirror the button icons. They are never read back from the call.
     */
    private var isSpeakerOn = false
    private var isHoldOn = false
    private var isMuteOn = false

    /**
     * Seconds shown on the timer. cancelTimer resets it, and it is only changed on the UI thread.
     */
    internal var tick = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call)

        caller_name = findViewById(R.id.caller_name)
        caller_state = findViewById(R.id.caller_state)
        caller_image = findViewById(R.id.caller_image)

        phoneNumber = intent.getStringExtra("phoneNumber") ?: ""
        caller_name!!.text = intent.getStringExtra("name") ?: ""
        findViewById<TextView>(R.id.caller_number).text = phoneNumber
        val imageLink = intent.getStringExtra("imageLink")
        if (!imageLink.isNullOrEmpty()) {
            imageLoading(imageLink, caller_image!!, PeltaRaXApplication.profile_pic_options, PeltaRaXApplication.imageLoader)
        }

        // This screen takes the backend events over from the dashboard that opened it.
        appref.backend()!!.setListener(this)
        Utils.setBackendListener(this)

        if (Utils.getLoggedinStatus()) {
            makeCall()
        } else {
            // Dials on onLogin(true).
            appref.backend()!!.login()
        }
    }

    private fun makeCall() {
        caller_state!!.text = "Calling..."
        // This is null when the backend is not logged in. The ?. then skips the dial and the
        // screen stays on "Calling...".
        callData = appref.backend()!!.outgoing
        callData?.call(phoneNumber)
    }

    private fun startTimer() {
        // Clearing any earlier timer and tick first means a repeated ANSWERED restarts the clock
        // at 00:00.
        cancelTimer()
        callTimer = Timer(false)
        // The first tick comes after 100 ms and then one every second. The timer thread is not a
        // daemon, so cancelTimer must stop it.
        callTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // For example, tick 3725 gives hours 1, rest 125, mins 2 and secs 5, shown as
                    // "01:02:05". Tick 65 shows "01:05".
                    val hours = TimeUnit.SECONDS.toHours(tick.toLong()).toInt()
                    val rest = tick - TimeUnit.HOURS.toSeconds(hours.toLong()).toInt()
                    val mins = TimeUnit.SECONDS.toMinutes(rest.toLong()).toInt()
                    val secs = rest - TimeUnit.MINUTES.toSeconds(mins.toLong()).toInt()
                    if (hours > 0) {
                        caller_state!!.text = String.format("%02d:%02d:%02d", hours, mins, secs)
                    } else {
                        caller_state!!.text = String.format("%02d:%02d", mins, secs)
                    }
                    // The tick counts up after it is drawn, so the first display reads 00:00.
                    tick++
                }
            }
        }, 100L, TimeUnit.SECONDS.toMillis(1))
    }

    private fun cancelTimer() {
        if (callTimer != null)
            callTimer!!.cancel()
        // The Timer field is left set after cancel. That is harmless, because a Timer may be
        // cancelled more than once.
        tick = 0
    }

    fun endCall() {
        // Does nothing if the call already ended or was never placed.
        callData?.hangup()
        callData = null
    }

    fun onClickBtnEndCall(v: View) {
        // The timer stops before the hangup, so no more ticks redraw the status while the screen
        // closes.
        cancelTimer()
        endCall()
        finish()
    }

    fun onClickBtnSpeaker(v: View) {
        val myAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val btn_speaker = findViewById<ImageButton>(R.id.speaker)
        if (isSpeakerOn) {
            isSpeakerOn = false
            btn_speaker.setImageResource(R.drawable.speaker)
            // The final mode is MODE_NORMAL when turning the speaker off and MODE_IN_CALL when
            // turning it on. The speakerphone switch then follows the flag.
            myAudioManager.mode = AudioManager.MODE_IN_CALL
            myAudioManager.mode = AudioManager.MODE_NORMAL
        } else {
            isSpeakerOn = true
            btn_speaker.setImageResource(R.drawable.speaker_selected)
            myAudioManager.mode = AudioManager.MODE_NORMAL
            myAudioManager.mode = AudioManager.MODE_IN_CALL
        }
        myAudioManager.isSpeakerphoneOn = isSpeakerOn
    }

    fun onClickBtnHold(v: View) {
        val btn_hold = findViewById<ImageButton>(R.id.hold)
        if (isHoldOn) {
            isHoldOn = false
            btn_hold.setImageResource(R.drawable.hold)
            // The icon and flag flip even when no call exists, because the ?. only skips the call
            // action.
            callData?.unhold()
        } else {
            isHoldOn = true
            btn_hold.setImageResource(R.drawable.hold_selected)
            callData?.hold()
        }
    }

    fun onClickBtnMute(v: View) {
        val btn_mute = findViewById<ImageButton>(R.id.mute)
        if (isMuteOn) {
            isMuteOn = false
            btn_mute.setImageResource(R.drawable.mute)
            callData?.unmute()
        } else {
            isMuteOn = true
            btn_mute.setImageResource(R.drawable.mute_selected)
            callData?.mute()
        }
    }

    /**
     * Back, End and a finished call all close the screen here: a live call is hung up and the
     * speaker set back.
     */
    override fun onDestroy() {
        cancelTimer()
        endCall()
        // The audio mode and speaker are reset only if this screen turned the speaker on.
        if (isSpeakerOn) {
            isSpeakerOn = false
            val myAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            myAudioManager.mode = AudioManager.MODE_NORMAL
            myAudioManager.isSpeakerphoneOn = false
        }
        super.onDestroy()
    }

    // BackendListener

    override fun onLogin(success: Boolean) {
        // The backend may report a login from its own thread. UI work and the dial run on the main
        // thread.
        runOnUiThread {
            if (success) {
                // Dials once, also when a login started elsewhere reports late.
                if (callData == null && !isFinishing) {
                    makeCall()
                }
            } else {
                // A failed login ends the screen, since no call can be placed without one.
                showToastFailure("Unable to start the call.")
                finish()
            }
        }
    }

    /**
     * Logout and incoming-call events are ignored by this screen.
     */
    override fun onLogout() {
    }

    override fun onIncomingCall(data: Incoming?, state: PlivoBackEnd.STATE?) {
    }

    override fun onOutgoingCall(data: Outgoing, state: PlivoBackEnd.STATE) {
        runOnUiThread {
            // IDLE falls into the empty branch, and PlivoBackEnd never reports an outgoing IDLE
            // anyway.
            when (state) {
                PlivoBackEnd.STATE.RINGING -> caller_state!!.text = "Ringing..."
                PlivoBackEnd.STATE.ANSWERED -> startTimer()
                PlivoBackEnd.STATE.HANGUP, PlivoBackEnd.STATE.REJECTED, PlivoBackEnd.STATE.INVALID -> {
                    cancelTimer()
                    // Clearing callData before finish means onDestroy's endCall does not hang up a
                    // call that has already ended.
                    callData = null
                    finish()
                }
                else -> {
                }
            }
        }
    }

    override fun mediaMetrics(report: HashMap<*, *>?) {
    }

    override fun onIncomingDigit(digit: String?) {
        runOnUiThread {
            // Shows each received key press with the dtmf_received format string.
            Toast.makeText(this@PlivoCallActivity_k, String.format(getString(R.string.dtmf_received), digit), Toast.LENGTH_SHORT).show()
        }
    }
}
