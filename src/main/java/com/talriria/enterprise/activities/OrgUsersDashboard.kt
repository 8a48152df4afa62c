/*
 * Shows one organisation user's profile, fetched from the server by the key in the launching
 * intent, and offers call, chat and video tabs whose texts and visibility come from that response.
 * onResume and every "EnterpriseChatReceiverOrg" broadcast run getOrgUserDetailsApi, which
 * replaces userDetails and buttons. The tab click handlers and the camera/mic permission result
 * read those fields. Separately, once RECORD_AUDIO is granted, init registers the activity as the
 * Plivo backend listener and logs in. Outgoing call events then flow through onOutgoingCall,
 * updateUI and showOutCallUI, which swaps to the call layout, runs a seconds timer and restores
 * the dashboard on hang-up.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.heapanalytics.android.internal.HeapInternal
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.plivoutil.PlivoBackEnd
import com.talriria.enterprise.plivoutil.PlivoCallActivity_k
import com.talriria.enterprise.plivoutil.Utils
import com.plivo.endpoint.Incoming
import com.plivo.endpoint.Outgoing

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import retrofit2.Response

/**
 * Acts as the PlivoBackEnd listener, so backend login and call events reach this screen. The
 * call-layout buttons act on callData, which updateUI overwrites on every event.
 */
class OrgUsersDashboard : BaseActivity(), PlivoBackEnd.BackendListener {

    /**
     * Bound once in onCreate. The !! uses in click handlers and in the response callback rely on
     * onCreate having run and on org_user_dashboard containing each id. They keep pointing at the
     * dashboard views while the call layout is shown.
     */
    var backImageView: ImageView? = null
    var pageTitleText: TextView? = null
    var orgUserImage: ImageView? = null
    var userOnlineBadge: TextView? = null
    var userNameTextview: TextView? = null
    var userDesignationTextView: TextView? = null
    var userScheduleTextView: TextView? = null
    var videoTabLayout: LinearLayout? = null
    var callTabLayout: LinearLayout? = null
    var chatTabLayout: LinearLayout? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so exactly one registration lives as
     * long as the activity.
     */
    private var mReceiver: BroadcastReceiver? = null

    internal var webmanager = WebManager()
    /**
     * Empty until onResume copies the "org_userkey" extra. It is appended to the details path and
     * passed on to the chat and video screens.
     */
    var org_userkey: String = ""
    /**
     * Built as mob_countrycode + mobileno whenever a details response carries mobileno.
     */
    var userNumber: String = ""
    /**
     * An empty object until the first successful response. Click handlers read it with ?. and a ""
     * fallback, so a tap before then yields empty strings rather than values from an earlier user.
     */
    var userDetails: JsonObject = JsonObject()
    /**
     * Replaced by each response that has "buttons"; it decides which tabs are visible.
     */
    var buttons: JsonObject = JsonObject()

    private var vibrator: Vibrator? = null
    /**
     * The number that showOutCallUI's IDLE branch displays and dials.
     */
    var  phoneNumber: String = "+15550100123"
    // The dashboard's own views while the call layout is shown; a hang-up puts them back.
    private var dashboardView: View? = null
    /**
     * The object from the latest updateUI call, or what Utils.getIncoming() returned at login. The
     * hang-up, hold and mute helpers treat any non-null value that is not an Outgoing as an
     * Incoming.
     */
    private var callData : Any? = null
    /**
     * Identifies the RECORD_AUDIO request that gates init. It must differ from 42 and from
     * CAMERA_MIC_PERMISSION_REQUEST_CODE, because onRequestPermissionsResult branches on the code
     * alone.
     */
    private val PERMISSIONS_REQUEST_CODE = 21
    private var callTimer : Timer? = null

    /**
     * Toggle states of the call layout's speaker, hold and mute buttons. Each click flips one flag
     * and its icon, and onClickBtnEndCall clears all three.
     */
    private var isSpeakerOn = false
    private var isHoldOn = false
    private var isMuteOn = false
    /**
     * Seconds shown by the call timer. cancelTimer sets it back to 0, so each answered call counts
     * from zero.
     */
    var tick: Int = 0

    /**
     * The value 1 tags the camera-plus-microphone request made before opening video chat.
     */
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
    private var actionBar: ActionBar? = null

    /**
     * Order matters: the layout and views are bound before listeners use them, and the receiver
     * and backend setup come last. The backend starts only once RECORD_AUDIO is held.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.org_user_dashboard)

        backImageView = findViewById<ImageView>(R.id.backImageView)
        pageTitleText = findViewById<TextView>(R.id.pageTitleText)
        orgUserImage = findViewById<ImageView>(R.id.orgUserImage)
        userOnlineBadge = findViewById<TextView>(R.id.userOnlineBadge)
        userNameTextview = findViewById<TextView>(R.id.userNameTextview)
        userDesignationTextView = findViewById<TextView>(R.id.userDesignationTextView)
        userScheduleTextView = findViewById<TextView>(R.id.userScheduleTextView)
        videoTabLayout = findViewById<LinearLayout>(R.id.videoTabLayout)
        callTabLayout = findViewById<LinearLayout>(R.id.callTabLayout)
        chatTabLayout = findViewById<LinearLayout>(R.id.chatTabLayout)


        backImageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })


        // Opens PlivoCallActivity_k with the user's phone, name and image from the last details
        // response, not the in-activity call layout.
        callTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Before the details arrive, or with a key missing, the missing part is empty.
                var name : String =  (userDetails!!.get("firstname")?.asString ?: "") + " "+
                        (userDetails!!.get("lastname")?.asString ?: "")

                // Example: countrycode " +1 " and phone "5550100 " trim and join to "+15550100".
                // With both keys missing the number is "".
                var countrycode: String = (userDetails!!.get("countrycode")?.asString ?: "").trim() + ""
                var phone: String = (userDetails!!.get("phone")?.asString ?: "").trim()
                var phoneNo: String = countrycode + phone
                var imageLink: String = userDetails!!.get("imageLink")?.asString ?: ""

                val intent = Intent(applicationContext, PlivoCallActivity_k::class.java)
                intent.putExtra("phoneNumber", phoneNo)
                intent.putExtra("name", name)
                intent.putExtra("imageLink", imageLink)
                startActivity(intent)
            }
        })

        // Hands the org user key to the chat screen as "sharedUserKey"; the + "" makes no
        // difference because org_userkey is never null.
        chatTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var intent = Intent(applicationContext, ChatActivityPage::class.java)
                intent.putExtra("sharedUserKey", org_userkey + "")
                startActivity(intent)
            }
        })
        // Camera and mic are checked first. Without them the request (or rationale toast) replaces
        // the action, and the same online check reruns in onRequestPermissionsResult once both are
        // granted.
        videoTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!checkPermissionForCameraAndMicrophone()) {
                    requestPermissionForCameraAndMicrophone();
                } else {


                    // Video chat opens only when the server reports isonline exactly "1". Any
                    // other value, or no value, falls through to the offline message.
                    if (userDetails!!.has("isonline")) {
                        var isonline = userDetails!!.get("isonline").asString

                        if (isonline.equals("1")) {
                            var intent = Intent(applicationContext, VideoChatActivity::class.java)
                            intent.putExtra("org_userkey", org_userkey + "")
                            intent.putExtra("type", "orguser")
                            startActivity(intent)
                            return
                        }
                    }
                    // Reached when isonline is missing or not "1"; the server's videoofflinemsg is
                    // shown, empty when it sent none.
                    var videoofflinemsg = userDetails!!.get("videoofflinemsg")?.asString ?: ""
                    showToastFailure("" + videoofflinemsg)

                }
            }
        })

        /**
         * Registering receiver to receive messages..
         */
        mReceiver = object : BroadcastReceiver() {
            // Each broadcast with this action refetches the details, redrawing the header, badge
            // and tabs from the server.
            override fun onReceive(context: Context, intent: Intent) {
                getOrgUserDetailsApi()
                Log.e("ICM_FirBaseChatP", "chat recieved");
            }
        }
        // The filter has only an action, so any broadcast sent with "EnterpriseChatReceiverOrg"
        // triggers a refetch.
        registerReceiver(mReceiver, IntentFilter("EnterpriseChatReceiverOrg"))

        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // On API 23 and up, init waits for RECORD_AUDIO. A denial leaves the backend listener
            // unregistered and no login made, so call events never reach this screen. Below 23 the
            // permission comes with installation, and init runs at once.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED) {
                init()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    PERMISSIONS_REQUEST_CODE
                )
            }
        } else {
            init()
        }
    }

    /**
     * Runs on every resume, so returning from chat or a call refreshes the profile. If the extra
     * is absent, nothing is fetched and the previous fields stay.
     */
    override fun onResume() {
        super.onResume()
        val bundle = intent.extras
        if (null != bundle?.getString("org_userkey")) {
            org_userkey = bundle?.getString("org_userkey")!!
            getOrgUserDetailsApi()

        }
    }

    /**
     * True only when both CAMERA and RECORD_AUDIO are granted; one missing permission is enough to
     * return false.
     */
    private fun checkPermissionForCameraAndMicrophone():Boolean{
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        val resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the system says a rationale is due for either permission, only the toast shows and no
     * request is made on that tap. Otherwise both permissions are requested under code 1.
     */
    private fun requestPermissionForCameraAndMicrophone(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,Manifest.permission.CAMERA) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(
                this,
                R.string.permissions_needed,
                Toast.LENGTH_LONG)
                .show();
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO),
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Posts status "Active" and offset "0" to "orgusers/details/" + org_userkey. On success it
     * fills the header, profile texts, image, online badge and tab visibility. Each block runs
     * only when its key is present, so absent keys leave earlier values on screen.
     */
    fun getOrgUserDetailsApi() {
        try {
            showProgressDialog("")
            var params = JsonObject()
            params.addProperty("status", "Active")
            params.addProperty("offset", "0")
            Log.e("OrgUsersDet_in", ""+params)

            // Example: org_userkey "a1" requests "orgusers/details/a1". An empty key requests
            // "orgusers/details/".
            webmanager.Sessionrequestforuser(
                params, "orgusers/details/" + org_userkey,
                object : webservicelistener {
                    override fun responseSucess(
                        jsonobject: JsonObject,
                        response: Response<JsonObject>,
                        sucessmessage: String
                    ) {
                        Log.e("OrgUsers_S", "" + jsonobject)


                        if (jsonobject!!.has("headerlabel")) {
                            HeapInternal.suppress_android_widget_TextView_setText( pageTitleText!!,  "" + jsonobject!!.get("headerlabel")!!.asString)
                        }

                        // The whole object is replaced, so keys from an earlier response do not
                        // survive into the click handlers.
                        if (jsonobject!!.has("userDetails")) {
                            userDetails = jsonobject!!.get("userDetails").asJsonObject

                            if (userDetails != null) {

                                if (userDetails!!.has("namelabel")) {
                                    HeapInternal.suppress_android_widget_TextView_setText( userNameTextview!!,  "" + userDetails!!.get("namelabel").asString)
                                }

                                // Only mobileno is checked, but mob_countrycode is read too, so
                                // the response is expected to carry both together.
                                if (userDetails!!.has("mobileno")) {
                                    var countrycode: String = userDetails!!.get("mob_countrycode").asString + ""
                                    var mobileno: String = userDetails!!.get("mobileno").asString
                                    userNumber = countrycode + mobileno
                                }

                                if (userDetails!!.has("usertype")) {
                                    HeapInternal.suppress_android_widget_TextView_setText( userDesignationTextView!!,  "" + userDetails!!.get("usertype").asString)
                                }

                                if (userDetails!!.has("schedule")) {
                                    HeapInternal.suppress_android_widget_TextView_setText( userScheduleTextView!!,  "" + userDetails!!.get("schedule").asString)
                                }

                                if (userDetails!!.has("imageLink")) {
                                    var imageLink = userDetails!!.get("imageLink").asString
                                    imageLoading(
                                        imageLink,
                                        orgUserImage!!,
                                        PeltaRaXApplication.profile_pic_options,
                                        PeltaRaXApplication.imageLoader
                                    )

                                }

                                // The badge shows only when showonlinestat is "1". Then it is
                                // green when isonline is "1" and red for any other value or a
                                // missing isonline. Otherwise it is hidden.
                                if (userDetails!!.has("showonlinestat")) {
                                    var showonlinestat = userDetails!!.get("showonlinestat").asString
                                    if (showonlinestat.equals("1")) {
                                        userOnlineBadge!!.setVisibility(View.VISIBLE)

                                        if (userDetails!!.has("isonline")) {
                                            var isonline = userDetails!!.get("isonline").asString
                                            if (isonline.equals("1")) {
                                                userOnlineBadge!!.setBackgroundResource(R.drawable.circle_green)
                                            } else {
                                                userOnlineBadge!!.setBackgroundResource(R.drawable.circle_red)
                                            }
                                        }else{
                                            userOnlineBadge!!.setBackgroundResource(R.drawable.circle_red)
                                        }

                                    }else{
                                        userOnlineBadge!!.setVisibility(View.GONE)
                                    }
                                }else{
                                    userOnlineBadge!!.setVisibility(View.GONE)
                                }
                            }
                        }


                        // Each tab is visible only when its flag is "1"; a missing flag hides it.
                        // If "buttons" is absent altogether, the tabs keep their current
                        // visibility.
                        if (jsonobject!!.has("buttons")) {
                            buttons = jsonobject!!.get("buttons").asJsonObject

                            if(buttons!=null){
                                if (buttons!!.has("call")) {
                                    var call =  buttons!!.get("call").asString
                                    if(call.equals("1")){
                                        callTabLayout!!.setVisibility(View.VISIBLE)
                                    }else{
                                        callTabLayout!!.setVisibility(View.GONE)
                                    }

                                }else{
                                    callTabLayout!!.setVisibility(View.GONE)
                                }

                                if (buttons!!.has("chat")) {
                                    var chat =  buttons!!.get("chat").asString
                                    if(chat.equals("1")){
                                        chatTabLayout!!.setVisibility(View.VISIBLE)
                                    }else{
                                        chatTabLayout!!.setVisibility(View.GONE)
                                    }

                                }else{
                                    chatTabLayout!!.setVisibility(View.GONE)
                                }

                                if (buttons!!.has("video")) {
                                    var video =  buttons!!.get("video").asString
                                    if(video.equals("1")){
                                        videoTabLayout!!.setVisibility(View.VISIBLE)
                                    }else{
                                        videoTabLayout!!.setVisibility(View.GONE)
                                    }

                                }else{
                                    videoTabLayout!!.setVisibility(View.GONE)
                                }
                            }

                        }

                        // Closes the dialog opened at the start of the request once the response
                        // has been applied.
                        hideProgressDialog()
                    }

                    // Closes the dialog and shows the server's failure text as a toast.
                    override fun responsefailure(failuremessage: String) {
                        Log.e("OrgUsersDet_F", "" + failuremessage)
                        hideProgressDialog()
                        showToastFailure("" + failuremessage)
                    }
                })

        } catch (e: Exception) {
            // If building or sending the request throws, the dialog is closed so it does not stay
            // on screen.
            Log.e("OrgUsersDet__Exc", "" + e)
            hideProgressDialog()
        }

    }

    override fun onDestroy() {
        // The receiver registered in onCreate and a running call timer end with the screen.
        unregisterReceiver(mReceiver)
        cancelTimer()
        super.onDestroy()
    }

    /**
     * Requests CALL_PHONE under code 42 only on API 23 and up when it is missing. Otherwise the
     * call UI starts straight away, and after a grant onRequestPermissionsResult continues the
     * same way.
     */
    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 42)
        } else {
            callPhone()
        }
    }

    /**
     * Dispatches on the request code: 21 starts the backend, 42 starts the call UI, and 1
     * continues the video tab. Results for other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is read because this request asked for RECORD_AUDIO alone; a
            // denial leaves the backend uninitialised.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init()
            }
        }
        // Returns early so a code-42 result never reaches the camera/mic block below.
        if (requestCode == 42) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone()
            }
            return

        }
        // Example: results [GRANTED, DENIED] make the flag false and show the toast, while an
        // empty array starts false and stays false.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE){
            var cameraAndMicPermissionGranted = grantResults.isNotEmpty()
            // Every entry must be granted for the flag to stay true; an interrupted request
            // returns none.
            for (grantResult in grantResults){
                cameraAndMicPermissionGranted = cameraAndMicPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (cameraAndMicPermissionGranted) {

                // Same decision as the video tab's click handler, repeated here because the tap
                // that triggered the request did not open the screen.
                if (userDetails!!.has("isonline")) {
                    var isonline = userDetails!!.get("isonline").asString
                    if (isonline.equals("1")) {
                        var intent = Intent(applicationContext, VideoChatActivity::class.java)
                        intent.putExtra("org_userkey", org_userkey + "")
                        intent.putExtra("type", "orguser")
                        startActivity(intent)
                        return
                    }
                }
                var videoofflinemsg = userDetails!!.get("videoofflinemsg")?.asString ?: ""
                showToastFailure("" + videoofflinemsg)
            } else {
                Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Entry point for placing a call after the CALL_PHONE check; it goes straight to the
     * call-layout flow.
     */
    fun callPhone() {
        onClickBtnMakeCall()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The action-bar home button closes this screen, the same as the back arrow.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every touch anywhere first hides the soft keyboard if a view holds focus, then is dispatched
     * as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (this.currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Listener registration comes before login, so backend events raised by the login already have
     * this activity as their target.
     */
    private fun init() {
        registerBackendListener()
        loginWithToken()
    }

    /**
     * Registers this activity with both the application's backend and Utils as the receiver of
     * backend events.
     */
    private fun registerBackendListener() {
        appref!!.backend()!!.setListener(this)
        Utils.setBackendListener(this)
    }

    /**
     * If Utils already reports a login, only the stored incoming call object is taken into
     * callData. Otherwise the Firebase instance ID is fetched first, and backend login runs only
     * when that fetch succeeds.
     */
    private fun loginWithToken() {
        if (Utils.getLoggedinStatus()) {
            callData = Utils.getIncoming()
        } else {
            // Registered with this activity, so the success listener is dropped when the activity
            // stops. The token is logged and login starts from the callback.
            FirebaseInstanceId.getInstance()
                .getInstanceId().addOnSuccessListener(
                    this,
                    OnSuccessListener { instanceIdResult ->
                        Log.e("PlivoLOG_tk", "${instanceIdResult.token}")
                        appref!!.backend()!!.login()
                    })
        }
    }

    /**
     * Asks the backend to log out of the call service.
     */
    private fun logout() {
        appref!!.backend()!!.logout()
    }

    /**
     * Drives the in-activity call screen from the call state. IDLE starts a call, RINGING and
     * ANSWERED update the call layout, and HANGUP or REJECTED tear it down. Any other state is
     * ignored.
     */
    private fun showOutCallUI(state: PlivoBackEnd.STATE, data: Outgoing?) {

        val state_text = state.name
        when (state) {
            PlivoBackEnd.STATE.IDLE -> {

                // IDLE swaps the whole content view to the call layout, keeping the dashboard's
                // views. From then on, findViewById in RINGING and the timer searches that layout.
                dashboardView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
                setContentView(R.layout.call)
                val caller_name = findViewById<View>(R.id.caller_name) as TextView
                val caller_state = findViewById<View>(R.id.caller_state) as TextView

                caller_name.setText(phoneNumber)
                caller_state.setText(state_text)
                makeCall(phoneNumber)
            }
            // Looks up caller_state in whichever layout is current, so it assumes IDLE already
            // switched to the call layout.
            PlivoBackEnd.STATE.RINGING -> {

                val caller_state = findViewById<View>(R.id.caller_state) as TextView
                caller_state.setText("Ringing...")
            }
            // Starts counting the call duration once the far end answers.
            PlivoBackEnd.STATE.ANSWERED -> {
                startTimer()
            }
            PlivoBackEnd.STATE.HANGUP, PlivoBackEnd.STATE.REJECTED -> {
                cancelTimer()
                // Puts the dashboard's own views back, with the fields and click listeners onCreate
                // set on them, then reports IDLE with null data. Since data is null, this never
                // re-enters showOutCallUI.
                if (dashboardView != null) setContentView(dashboardView)
                dashboardView = null
                updateUI(PlivoBackEnd.STATE.IDLE, null)

            }
            else -> {

            }
        }
    }

    /**
     * Cancels any earlier timer and resets tick first, so a repeated ANSWERED restarts at 00:00
     * instead of running two timers.
     */
    private fun startTimer() {
        cancelTimer()

        callTimer = Timer(false)
        // The first tick runs after 100 ms and then every second. Each run posts its work to the
        // UI thread because the view is touched there.
        callTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                this@OrgUsersDashboard.runOnUiThread {
                    // tick holds the elapsed seconds; split it for display only
                    var hours = TimeUnit.SECONDS.toHours(tick.toLong()).toInt()
                    var rest = tick - TimeUnit.HOURS.toSeconds(hours.toLong()).toInt()
                    var minutes = TimeUnit.SECONDS.toMinutes(rest.toLong()).toInt()
                    var seconds = rest - TimeUnit.MINUTES.toSeconds(minutes.toLong()).toInt()

                    var timer: String
                    // Example: tick 3725 gives hours 1, rest 125, minutes 2, seconds 5, shown as
                    // "01:02:05". Tick 75 gives "01:15", since hours is 0.
                    timer = if (hours > 0)
                        String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    else
                        String.format("%02d:%02d", minutes, seconds)

                    // tick advances only while caller_state exists, so the count pauses if the
                    // current layout lacks that view.
                    val caller_state = findViewById<View>(R.id.caller_state) as TextView?
                    if (null != caller_state) {
                        caller_state!!.visibility = View.VISIBLE

                        HeapInternal.suppress_android_widget_TextView_setText(caller_state!!, timer)
                        tick++
                    }

                }
            }
        }, 100, TimeUnit.SECONDS.toMillis(1))
    }



    /**
     * Timer.cancel may be repeated, so calling this with an already-cancelled timer is harmless.
     * The reference is kept, and tick returns to 0.
     */
    private fun cancelTimer() {
        if (callTimer != null) callTimer!!.cancel()
        tick = 0
    }

    /**
     * Places the call through the backend's Outgoing object; the backend's !! uses expect login
     * setup to have created it.
     */
    private fun makeCall(phoneNum: String) {

        val outgoing = appref!!.backend()!!.outgoing
        outgoing!!.call(phoneNum)
    }

    /**
     * Starts the call flow at IDLE with no data, which swaps in the call layout and dials
     * phoneNumber.
     */
    fun onClickBtnMakeCall() {
        showOutCallUI(PlivoBackEnd.STATE.IDLE, null)
    }

    /**
     * Hang-up button in the call layout: stops the timer, hangs up callData, clears the three
     * toggle flags and turns the speakerphone off. The icons change back only when the dashboard
     * is restored.
     */
    fun onClickBtnEndCall(view: View) {
        HeapInternal.capture_android_view_View_xml_onClick( this, view, "onClickBtnEndCall")
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        cancelTimer()
        endCall()

        isSpeakerOn = false
        isHoldOn = false
        isMuteOn = false

        audioManager.setSpeakerphoneOn(false)
    }

    /**
     * Does nothing when no call object has been stored yet.
     */
    fun endCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                (callData as Outgoing).hangup()
            } else (callData as Incoming).hangup()
        }
    }

    /**
     * Turning the speaker on ends in MODE_IN_CALL and turning it off ends in MODE_NORMAL, each
     * passing through the other mode first. The speakerphone then follows the new flag.
     */
    fun onClickBtnSpeaker(view: View) {
        HeapInternal.capture_android_view_View_xml_onClick(  this, view, "onClickBtnSpeaker")
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val speakerButton = findViewById<ImageButton>(R.id.speaker)

        if (isSpeakerOn) {
            isSpeakerOn = false
            speakerButton.setImageResource(R.drawable.speaker)
            audioManager.setMode(AudioManager.MODE_IN_CALL)
            audioManager.setMode(AudioManager.MODE_NORMAL)
        } else {
            isSpeakerOn = true
            speakerButton.setImageResource(R.drawable.speaker_selected)
            audioManager.setMode(AudioManager.MODE_NORMAL)
            audioManager.setMode(AudioManager.MODE_IN_CALL)
        }
        audioManager.setSpeakerphoneOn(isSpeakerOn)
    }

    /**
     * Flips the hold flag and icon, then holds or resumes the call stored in callData.
     */
    fun onClickBtnHold(view: View) {
        HeapInternal.capture_android_view_View_xml_onClick( this, view, "onClickBtnHold")
        val holdButton = findViewById<ImageButton>(R.id.hold)
        if (isHoldOn) {
            isHoldOn = false
            holdButton.setImageResource(R.drawable.hold)
            unHoldCall()
        } else {
            isHoldOn = true
            holdButton.setImageResource(R.drawable.hold_selected)
            holdCall()
        }
    }

    /**
     * Holds whichever call object is stored; it does nothing when callData is null.
     */
    fun holdCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                (callData as Outgoing).hold()
            } else (callData as Incoming).hold()
        }
    }

    /**
     * Reverses holdCall on the same stored call object.
     */
    fun unHoldCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                (callData as Outgoing).unhold()

            } else {
                (callData as Incoming).unhold()

            }
        }
    }

    /**
     * Flips the mute flag and icon, then mutes or unmutes the stored call.
     */
    fun onClickBtnMute(view: View) {
        HeapInternal.capture_android_view_View_xml_onClick( this, view, "onClickBtnMute")
        val muteButton = findViewById<ImageButton>(R.id.mute)
        if (isMuteOn) {
            isMuteOn = false
            muteButton.setImageResource(R.drawable.mute)
            unMuteCall()
        } else {
            isMuteOn = true
            muteButton.setImageResource(R.drawable.mute_selected)
            muteCall()
        }
    }

    /**
     * Mutes the stored call's microphone side; it does nothing when callData is null.
     */
    fun muteCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                (callData as Outgoing).mute()
            } else (callData as Incoming).mute()
        }
    }

    /**
     * Reverses muteCall on the same stored call object.
     */
    fun unMuteCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                (callData as Outgoing).unmute()
            } else (callData as Incoming).unmute()
        }
    }

    /**
     * Stores data as callData before anything else, so a later updateUI(IDLE, null) clears the
     * call object. Every branch forwards only Outgoing data to showOutCallUI. The middle branch
     * also fills the login labels and enables call_btn when the current layout has all three
     * views.
     */
    internal fun updateUI(state: PlivoBackEnd.STATE, data: Any?) {

        callData = data
        // End states go straight to showOutCallUI without the label lookup. INVALID reaches it too
        // but matches none of its branches.
        if (state == PlivoBackEnd.STATE.REJECTED || state == PlivoBackEnd.STATE.HANGUP ||  state == PlivoBackEnd.STATE.INVALID) {
            if (data is Outgoing) {
                showOutCallUI(state, data)
            }
        } else if (findViewById<View>(R.id.call_btn) != null && findViewById<View>(R.id.logged_in_as) != null && findViewById<View>(R.id.logging_in_label) != null) {

            val logging_in_label = findViewById<View>(R.id.logging_in_label) as AppCompatTextView
            logging_in_label.text = "Logged in as:"
            val username = findViewById<View>(R.id.logged_in_as) as AppCompatTextView
            username.text = Utils.USERNAME

            val button = findViewById<View>(R.id.call_btn)
            button.isEnabled = true
            if (data is Outgoing) {
                showOutCallUI(state, data)
            }
        } else {
            if (data is Outgoing) {
                showOutCallUI(state, data)
            }
        }


    }

    /**
     * Login results are only logged, on the UI thread; no view changes.
     */
    override fun onLogin(loggedIn: Boolean) {
        this@OrgUsersDashboard.runOnUiThread { if (loggedIn) Log.e("PlivoLOG_a", "login success") else Log.e("PlivoLOG_b", "login fail") }
    }

    override fun onLogout() {

    }

    /**
     * Incoming calls produce no UI here; the posted block is empty.
     */
    override fun onIncomingCall(data: Incoming, state:PlivoBackEnd.STATE) {
        this@OrgUsersDashboard.runOnUiThread {}
    }

    /**
     * Backend events may arrive off the UI thread. The posted block runs updateUI on the UI
     * thread, where views may be changed.
     */
    override fun onOutgoingCall(data: Outgoing, state:PlivoBackEnd.STATE) {

        Log.e("PlivoLOG_out", "status = "+state)

        this@OrgUsersDashboard.runOnUiThread {
            this@OrgUsersDashboard.runOnUiThread {
                updateUI(state, data)}
        }
    }

    /**
     * Media metric reports are ignored.
     */
    override fun mediaMetrics(report: HashMap<*, *>?) {}

    /**
     * Shows each DTMF digit received as a short toast, built from the dtmf_received string with
     * the digit filled in.
     */
    override fun onIncomingDigit(digit: String?) {
        this@OrgUsersDashboard.runOnUiThread {
            val dig = String.format(getString(R.string.dtmf_received), digit)
            Toast.makeText(this@OrgUsersDashboard, dig, Toast.LENGTH_SHORT).show()
        }
    }


}
