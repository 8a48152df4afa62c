/*
 * Runs a one-to-one video call through the Twilio Video SDK. onCreate reads the extras. Once
 * camera and microphone are granted, startCall either connects straight away with the given token
 * and room, or first calls the createroom endpoint to get accesstoken, roomname and
 * participationkey. connectToRoom builds the local tracks, prefers H.264 when CodecUtils reports
 * support, switches audio to communication mode and connects. roomListener and
 * remoteParticipantListener then route remote video into remoteVideoView. The end button, back, a
 * permission refusal, a connect failure, a disconnect, the other side leaving and onDestroy all
 * call endCall, and the isEnded flag lets it run only once.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.peltara.twiliocommon.CodecUtils
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.H264Codec
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.VideoView
import com.twilio.video.Vp8Codec
import retrofit2.Response

/**
 * Video call screen. With the "accesstoken" and "roomname" extras (an accepted incoming call) it
 * joins that room; without them it creates a room for the callee first. The call ends once, with
 * status "3".
 */
class VideoChatActivity : BaseActivity() {

    var remoteVideoView: VideoView? = null
    var localVideoView: VideoView? = null
    var callStatusText: TextView? = null
    var endCallButton: Button? = null

    internal var webmanager = WebManager()

    /**
     * Only "orguser" changes the endpoint paths; see pathType.
     */
    var type = "user"
    /**
     * This is the callee key appended to the createroom path.
     */
    var userkey = ""
    /**
     * Sent in the createroom request body.
     */
    var foruser = ""
    /**
     * accesstoken, roomname and participationkey come either from the extras or from the
     * createroom reply. startCall needs the first two, and endCall needs the last two to report
     * the end.
     */
    var accesstoken = ""
    var roomname = ""
    var participationkey = ""

    private var room: Room? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var localVideoTrack: LocalVideoTrack? = null
    private var audioManager: AudioManager? = null
    /**
     * This field and the next hold the audio mode and speaker state from before the call.
     * configureAudio(false) puts them back.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    /**
     * True only between configureAudio(true) and the restore, so the restore never applies values
     * that were never saved.
     */
    private var isAudioSet = false
    /**
     * endCall sets this first. The createroom reply also checks it, so a room that arrives after
     * the user has left is not joined.
     */
    private var isEnded = false

    /**
     * Matched in onRequestPermissionsResult.
     */
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as the call screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.video_chat_activity)

        remoteVideoView = findViewById(R.id.remoteVideoView)
        localVideoView = findViewById(R.id.localVideoView)
        callStatusText = findViewById(R.id.callStatusText)
        endCallButton = findViewById(R.id.endCallButton)
        // configureAudio dereferences this with !!, so it must be set before any call starts.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        endCallButton!!.setOnClickListener {
            // endCall runs here before finish. The onDestroy call that follows then returns at
            // once.
            endCall()
            finish()
        }

        type = extra("type") ?: "user"
        // The org-user dashboard sends the callee as "org_userkey", every other starter as "userkey".
        userkey = extra("userkey") ?: extra("org_userkey") ?: ""
        foruser = extra("foruser") ?: ""
        accesstoken = extra("accesstoken") ?: ""
        roomname = extra("roomname") ?: ""
        participationkey = extra("participationkey") ?: ""

        // The incoming-call starters do not check these permissions.
        if (checkPermissionForCameraAndMicrophone()) {
            startCall()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * The push path can carry the text "null"; it counts as absent, like "".
     */
    private fun extra(key: String): String? {
        val value = intent.getStringExtra(key)
        // For example, a push that carries "userkey" as the text "null" yields null, so the
        // "org_userkey" fallback is used.
        if (value == null || value.isEmpty() || value == "null") {
            return null
        }
        return value
    }

    // Any type other than "orguser" uses the user path.
    private fun pathType(): String {
        // For example, type "admin" or a missing type both give "user".
        return if (type == "orguser") "orguser" else "user"
    }

    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // An empty result, as when the request is cancelled, starts false and so counts as a
            // denial.
            var allPermissionGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                // A single denied entry keeps the flag false for the rest of the loop.
                allPermissionGranted = allPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (allPermissionGranted) {
                startCall()
            } else {
                Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show()
                // Nothing is connected yet. This still marks the call ended and reports it only if
                // roomname and participationkey came as extras.
                endCall()
                finish()
            }
        }
    }

    private fun startCall() {
        // Both values are needed. If only one was passed, a new room is created and the reply
        // overwrites both.
        if (accesstoken.isNotEmpty() && roomname.isNotEmpty()) {
            connectToRoom()
        } else {
            createRoomApi()
        }
    }

    fun createRoomApi() {
        try {
            showProgressDialog("")
            val request = JsonObject()
            request.addProperty("foruser", "" + foruser)
            // For example, type "orguser" and userkey "k1" give "videocall/orguser/createroom/k1".
            val apifunction = "videocall/" + pathType() + "/createroom/" + userkey
            Log.e("VideoCreateRoom_in", "" + apifunction)
            webmanager.Sessionrequestforuser(request, apifunction, object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    hideProgressDialog()
                    accesstoken = response.get("accesstoken").asString
                    roomname = response.get("roomname").asString
                    participationkey = response.get("participationkey").asString
                    // The user may have closed the screen while the request was pending.
                    // Connecting then would leave tracks and audio mode set after endCall has
                    // already run.
                    if (!isEnded) {
                        connectToRoom()
                    }
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("VideoCreateRoom_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                    // No room exists at this point. The onDestroy that follows calls endCall,
                    // which reports only if values came as extras.
                    finish()
                }
            })
        } catch (e: Exception) {
            Log.e("VideoCreateRoom_Exc", "" + e)
            hideProgressDialog()
            finish()
        }
    }

    /**
     * Returns the first camera id whose lens faces the front, or null if the device has none.
     */
    private fun frontCameraId(): String? {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (id in cameraManager.cameraIdList) {
            if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                return id
            }
        }
        return null
    }

    private fun connectToRoom() {
        callStatusText!!.text = "Connecting…"

        // The track is created already enabled, so the microphone is live as soon as the room
        // connects.
        localAudioTrack = LocalAudioTrack.create(this, true)
        // Without a front camera the call is audio only.
        val frontId = frontCameraId()
        if (frontId != null) {
            localVideoTrack = LocalVideoTrack.create(this, true, CameraCapturer(this, frontId))
            // Mirrors only the self-preview, as a front camera normally is.
            localVideoView!!.setMirror(true)
            localVideoTrack?.addSink(localVideoView!!)
        }

        // This is a preference only. The SDK can still negotiate another codec with the other
        // side.
        val videoCodec: VideoCodec = if (CodecUtils.isH264Supported()) H264Codec() else Vp8Codec()
        val builder = ConnectOptions.Builder(accesstoken)
        builder.roomName(roomname)
        if (localAudioTrack != null) {
            builder.audioTracks(listOf(localAudioTrack!!))
        }
        if (localVideoTrack != null) {
            builder.videoTracks(listOf(localVideoTrack!!))
        }
        builder.preferVideoCodecs(listOf(videoCodec))

        // Saves the current audio state before switching, so endCall can put it back.
        configureAudio(true)
        // The Room is returned at once. Connection results arrive later on roomListener.
        room = Video.connect(this, builder.build(), roomListener)
    }

    private fun configureAudio(enable: Boolean) {
        val am = audioManager!!
        if (enable) {
            previousAudioMode = am.mode
            previousSpeakerphoneOn = am.isSpeakerphoneOn
            // Transient focus is requested on the voice-call stream for the length of the call.
            am.requestAudioFocus(VideoChatAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Speaker is forced on, so the call plays through the loudspeaker rather than the
            // earpiece.
            am.isSpeakerphoneOn = true
            isAudioSet = true
        } else if (isAudioSet) {
            am.mode = previousAudioMode
            am.isSpeakerphoneOn = previousSpeakerphoneOn
            am.abandonAudioFocus(VideoChatAudioFocusListener)
            isAudioSet = false
        }
    }

    /**
     * Tracks that are already subscribed get a sink here, and the ?. skips publications that are
     * not subscribed yet. Those are attached later in onVideoTrackSubscribed. All remote video
     * goes into the one view.
     */
    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        remoteParticipant.setListener(remoteParticipantListener)
        for (publication in remoteParticipant.remoteVideoTracks) {
            publication.remoteVideoTrack?.addSink(remoteVideoView!!)
        }
    }

    private val roomListener = object : Room.Listener {
        override fun onConnected(room: Room) {
            callStatusText!!.text = "Connected"
            // Covers participants who were already in the room before this side joined.
            for (remoteParticipant in room.remoteParticipants) {
                addRemoteParticipant(remoteParticipant)
            }
        }

        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            // A failed connect, a disconnect or a participant leaving each end this side's call
            // and close the screen.
            endCall()
            finish()
        }

        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            // This also fires after endCall's own disconnect. By then isEnded makes the second
            // endCall return at once.
            endCall()
            finish()
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            addRemoteParticipant(remoteParticipant)
        }

        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            // One participant leaving is enough to end the call, even if others are still in the
            // room.
            endCall()
            finish()
        }
    }

    private val remoteParticipantListener = object : RemoteParticipant.Listener {
        override fun onVideoTrackSubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack) {
            remoteVideoTrack.addSink(remoteVideoView!!)
        }

        override fun onVideoTrackUnsubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack) {
            remoteVideoTrack.removeSink(remoteVideoView!!)
        }
    }

    /**
     * Runs once, whichever way the call ends: tells the server (reply ignored), leaves the room,
     * releases the tracks and sets the audio back.
     */
    private fun endCall() {
        // A second call, for example from onDestroy after the end button, returns here.
        if (isEnded) {
            return
        }
        isEnded = true

        // Both values are needed for the status request, so a call that never got a room sends
        // nothing.
        if (roomname.isNotEmpty() && participationkey.isNotEmpty()) {
            val request = JsonObject()
            request.addProperty("callstatus", "3")
            request.addProperty("participationkey", "" + participationkey)
            // The reply is only logged. The screen does not wait for it before releasing the call.
            webmanager.Sessionrequestforuser(request, "videocall/" + pathType() + "/updatecallstatus/" + roomname, object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("VideoCallEnd_S", "" + response)
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("VideoCallEnd_F", "" + failuremessage)
                }
            })
        }

        room?.disconnect()
        room = null
        // The preview sink is removed before the track is released, so the view no longer receives
        // frames from a freed track.
        localVideoTrack?.removeSink(localVideoView!!)
        localVideoTrack?.release()
        localVideoTrack = null
        localAudioTrack?.release()
        localAudioTrack = null
        // Restoring audio last means the mode changes back only after the room and tracks are
        // gone.
        configureAudio(false)
    }

    override fun onBackPressed() {
        // The call is ended and reported before the activity finishes through back.
        endCall()
        super.onBackPressed()
    }

    // The "callrejected" push closes this screen with a plain finish().
    override fun onDestroy() {
        // Catches screens closed by a plain finish(), such as the "callrejected" push.
        endCall()
        super.onDestroy()
    }
}
