/*
 * Shows one patient's dashboard, built from a server details response, and places voice calls
 * through the backend reached as appref.backend(). onResume takes the userkey extra and calls
 * getClientDetailsApi. Its success callback stores userDetails, corecareListArray and modules and
 * shows or hides the header, the core care list, the action tabs and the module list; a broadcast
 * with the action "EnterpriseChatReceiverPat" repeats that fetch. Tab clicks and the two list
 * adapters' callbacks read the stored values to open chat, call, video, file or web screens, and
 * runtime permission requests finish in onRequestPermissionsResult, chosen by request code. The
 * call side starts with init once RECORD_AUDIO is granted: it registers this activity as the
 * BackendListener and logs in, and onOutgoingCall then feeds updateUI, which drives showOutCallUI,
 * the call layout swap and the one-second duration timer.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.PatientCoreCareListItemListener
import com.talriria.enterprise.interfaces.PatientDashModulesListItemListener
import com.talriria.enterprise.plivoutil.PlivoBackEnd.BackendListener
import com.talriria.enterprise.plivoutil.PlivoBackEnd.STATE
import com.talriria.enterprise.plivoutil.PlivoCallActivity_k
import com.talriria.enterprise.plivoutil.Utils
import com.talriria.enterprise.recycleradapters.PatientCoreCareListAdapter
import com.talriria.enterprise.recycleradapters.PatientsDashboardModulesAdpater
import com.plivo.endpoint.Incoming
import com.plivo.endpoint.Outgoing

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import retrofit2.Response

/**
 * Acts as the listener for the module list adapter, the core care list adapter and the call
 * backend, so each of them calls back into the methods below with a row position or a call state.
 */
class PatientDashboard : BaseActivity(), PatientDashModulesListItemListener, PatientCoreCareListItemListener, BackendListener {

    private var actionBar: ActionBar? = null

    var profileimage: ImageView? = null
    
    var chatTabLayout: LinearLayout?=null

    var chatBadgeCountText: TextView?=null

    var callTabLayout: LinearLayout?=null

    var videoTabLayout: LinearLayout?=null
    
    var moodImage: ImageView?=null

    var moodText: TextView?=null

    var corecareIconImage: ImageView?=null

    var modules_recyclerView: RecyclerView? = null

    var corecare_recyclerView: RecyclerView? = null

    var corcareTopLabelText: TextView? = null
    var coreCareArrow: ImageView? = null
    /**
     * True while the core care member list is expanded; each tap on topLayerCoreCare flips it
     * together with the arrow image and the list's visibility.
     */
    var coreCareClicked = false

    var profileNameTextview: TextView? = null

    var profileDOBTextView: TextView? = null

    var backImageView: ImageView? = null

    /**
     * Holds whichever LinearLayoutManager was created last. onCreate makes a separate one for each
     * RecyclerView because one manager can be attached to only one RecyclerView, so after onCreate
     * this field refers to the modules list's manager.
     */
    var mLayoutManager: LinearLayoutManager? = null

    private var patientsDashboardModulesAdpater: PatientsDashboardModulesAdpater? = null

    private var coreCareListAdapter: PatientCoreCareListAdapter? = null

    var profileFunctionsLayer: RelativeLayout? = null

    var topLayerCoreCare: RelativeLayout? = null

    var pageTitleText: TextView? = null

    private var mReceiver: BroadcastReceiver? = null
    internal var webmanager = WebManager()
    /**
     * The patient whose details are fetched. It comes from the "userkey" intent extra in onResume
     * and is passed on to the chat, video and file screens.
     */
    var userkey=""
    /**
     * Number that callPhone dials through the system, built in getClientDetailsApi as
     * mob_countrycode followed by mobileno with no separator and no trimming.
     */
    var userNumber=""
    /**
     * The last userDetails object the server returned. A response without that key leaves the
     * previous object in place, and the call tab, the chat badge and the moods all read from it.
     */
    var userDetails=JsonObject()
    var moodsObj=JsonObject()
    var buttons=JsonObject()
    /**
     * Module rows from the last response. onPatientDashModuleListItemClicked indexes this array
     * with the adapter position, so it has to be the same array the adapter was built from.
     */
    var modules=JsonArray()
    /**
     * Core care members from the last response, indexed by position in every core care callback.
     */
    var corecareListArray=JsonArray()

    private var vibrator: Vibrator? = null

    /**
     * Member key kept across the camera and microphone request, so the result for the core care
     * request code can open video with the member who was tapped.
     */
    var CORECAREKEY=""
    /**
     * Member phone kept across the CALL_PHONE request with code 43, so callPhoneCoreCare can dial
     * it when the grant arrives.
     */
    var CORECAREPHONE=""
    /**
     * This is the number showOutCallUI dials in the IDLE state: the patient's countrycode and
     * phone, as the call tab joins them, once the details have arrived.
     */
    var phoneNumber:String=""
    /**
     * The dashboard's own views while the call layout is shown. A hang-up puts them back, with
     * the fields and click listeners onCreate set on them.
     */
    private var dashboardView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.patient_dashboard)

        // Every view here is cast without a null check, so each of these ids must exist in the
        // patient_dashboard layout.
        modules_recyclerView = findViewById<View>(R.id.modules_recyclerView) as RecyclerView
        backImageView = findViewById<View>(R.id.backImageView) as ImageView
        profileFunctionsLayer = findViewById<View>(R.id.profileFunctionsLayer) as RelativeLayout
        chatTabLayout = findViewById<View>(R.id.chatTabLayout) as LinearLayout
        chatBadgeCountText = findViewById<View>(R.id.chatBadgeCountText) as TextView
        callTabLayout = findViewById<View>(R.id.callTabLayout) as LinearLayout
        videoTabLayout = findViewById<View>(R.id.videoTabLayout) as LinearLayout
        pageTitleText = findViewById<View>(R.id.pageTitleText) as TextView
        profileimage = findViewById<View>(R.id.profileimage) as ImageView
        profileNameTextview = findViewById<View>(R.id.profileNameTextview) as TextView
        profileDOBTextView = findViewById<View>(R.id.profileDOBTextView) as TextView
        moodImage = findViewById<View>(R.id.moodImage) as ImageView
        moodText = findViewById<View>(R.id.moodText) as TextView

        topLayerCoreCare = findViewById<View>(R.id.topLayerCoreCare) as RelativeLayout
        corecare_recyclerView = findViewById<View>(R.id.corecare_recyclerView) as RecyclerView
        coreCareArrow = findViewById<View>(R.id.coreCareArrow) as ImageView
        corcareTopLabelText = findViewById<View>(R.id.corcareTopLabelText) as TextView
        corecareIconImage = findViewById<View>(R.id.corecareIconImage) as ImageView


        // Each list gets its own new manager; reusing the first one for modules_recyclerView would
        // attach one manager to two lists.
        mLayoutManager = LinearLayoutManager(this)
        corecare_recyclerView!!.layoutManager = mLayoutManager
        corecare_recyclerView!!.itemAnimator = DefaultItemAnimator()

        // Taps alternate on coreCareClicked: the first expands the list with a down arrow, the
        // next collapses it with a right arrow.
        topLayerCoreCare!!.setOnClickListener {
            if(!coreCareClicked) {
                coreCareClicked=true
                coreCareArrow!!.setBackgroundResource(R.drawable.arrow_to_down)
                corecare_recyclerView!!.visibility= View.VISIBLE
            }else {
                coreCareClicked=false
                coreCareArrow!!.setBackgroundResource(R.drawable.arrow_to_right)
                corecare_recyclerView!!.visibility= View.GONE
            }

        }


        mLayoutManager = LinearLayoutManager(this)
        modules_recyclerView!!.layoutManager = mLayoutManager
        modules_recyclerView!!.itemAnimator = DefaultItemAnimator()
        backImageView!!.setOnClickListener(View.OnClickListener { onBackPressed() })

        chatTabLayout!!.setOnClickListener {
            val popup = Intent(this@PatientDashboard.applicationContext, PatientChatMainList::class.java)
            popup.putExtra("sharedUserKey", "" + userkey)
            startActivity(popup)
        }

        // Opens PlivoCallActivity_k for the patient. This path does not go through showOutCallUI,
        // which is reached only from onClickBtnMakeCall and updateUI.
        callTabLayout!!.setOnClickListener {
            // Reads firstname, lastname, countrycode, phone and imageLink from the userDetails
            // getClientDetailsApi filled. Before that it is an empty JsonObject.
            val name = (userDetails.get("firstname")?.asString ?: "") + " " + (userDetails.get("lastname")?.asString ?: "")
            // Country code and phone are trimmed and joined with nothing between them, e.g. "+1"
            // and " 5551234 " give "+15551234". A missing key counts as empty.
            val phoneNum = (userDetails.get("countrycode")?.asString ?: "").trim() + "" + (userDetails.get("phone")?.asString ?: "").trim()
            // A missing imageLink is passed on as an empty string rather than left out of the
            // intent.
            val imageLink = userDetails.get("imageLink")?.asString ?: ""
            val popup = Intent(applicationContext, PlivoCallActivity_k::class.java)
            popup.putExtra("phoneNumber", phoneNum)
            popup.putExtra("name", name)
            popup.putExtra("imageLink", imageLink)
            startActivity(popup)
        }

        // Video opens at once only when camera and microphone are both already granted. Otherwise
        // the request with CAMERA_MIC_PERMISSION_REQUEST_CODE continues the flow in
        // onRequestPermissionsResult.
        videoTabLayout!!.setOnClickListener {
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone()
            } else {
                val popup = Intent(this@PatientDashboard.applicationContext, VideoChatActivity::class.java)
                popup.putExtra("userkey", "" + userkey)
                popup.putExtra("type", "user")
                startActivity(popup)
            }

        }

        // Any broadcast with this action refetches the whole details response, which also
        // refreshes the chat badge; the intent's contents are ignored. It is registered on every
        // creation, so onDestroy must unregister it.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                getClientDetailsApi()
                Log.e("ICM_FirBaseChatP", "chat recieved")

            }
        }
        registerReceiver(mReceiver, IntentFilter("EnterpriseChatReceiverPat"))

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionChecker.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                init()
            } else {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_REQUEST_CODE)
            }
        } else {
            init()
        }


    }

    override fun onResume() {
        super.onResume()
        // Reads the launching intent on every resume, so returning from any screen opened here
        // fetches the details again. Without a "userkey" extra, nothing is fetched.
        val extras = intent.extras

        if (extras != null) {
            if (extras.getString("userkey") != null) {
                userkey = extras.getString("userkey")!!
                getClientDetailsApi()
            }
        }

    }

    /**
     * Returns true only when both are granted; either one missing returns false.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        return resultCamera == PackageManager.PERMISSION_GRANTED && resultMic == PackageManager.PERMISSION_GRANTED
    }

    /**
     * When the system asks for a rationale for either permission, this branch only shows a toast
     * and makes no request, so the user has to tap the video tab again.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this,
                    R.string.permissions_needed,
                    Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Same flow as requestPermissionForCameraAndMicrophone, but with the core care request code,
     * so the result opens video with CORECAREKEY instead of the patient.
     */
    private fun requestPermissionForCameraAndMicrophone_CoreCare() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this,
                    R.string.permissions_needed,
                    Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE_CORECARE)
        }
    }

    /**
     * Fetches the dashboard for userkey and applies each section of the response to the views.
     * Each optional section is checked with has before use. Missing core care or modules hide
     * those areas, while missing userDetails or buttons leave the earlier views as they were.
     */
    fun getClientDetailsApi() {
        try{
            // The progress dialog is hidden on success, on failure and when an exception is
            // caught.
            showProgressDialog("")
            val message = JsonObject()
            message.addProperty("status", "Active")
            message.addProperty("offset", "0")
            Log.e("ClientDet_in", "" + message)

            // The request body asks for status "Active" at offset "0", and the path ends with the
            // key; for example, key "abc" gives "users/details/abc".
            webmanager.Sessionrequestforuser(message, "users/" + "details/"+ userkey, object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("ClientDet_S", "" + response)

                    if (response.has("headerlabel")) {
                        pageTitleText!!.setText("" + response.get("headerlabel").getAsString())
                    }
                    // Core care is shown only when hascorecare is the string "1"; any other value
                    // or a missing key hides the whole section. When it is shown, the members
                    // array and the label under corecareteam are both required, while iconurl is
                    // loaded only if present and non-empty.
                    if (response.has("hascorecare")) {
                        if(response.get("hascorecare").getAsString().equals("1")){
                            topLayerCoreCare!!.visibility=View.VISIBLE
                            corecareListArray = response.get("corecareteam")?.getAsJsonObject()?.get("members")!!.getAsJsonArray()
                            corcareTopLabelText!!.text = response.get("corecareteam")?.getAsJsonObject()?.get("label")!!.asString
                            if(response.get("corecareteam")?.asJsonObject!!.has("iconurl")) {
                                if (response.get("corecareteam")?.asJsonObject?.get("iconurl")?.getAsString()!!.length > 0) {
                                    imageLoading(response.get("corecareteam").asJsonObject.get("iconurl").asString, corecareIconImage!!, PeltaRaXApplication.options,
                                            PeltaRaXApplication.imageLoader)

                                }
                            }
                            // A new adapter is built on every response, so the list always matches
                            // the corecareListArray that the callbacks index.
                            coreCareListAdapter = PatientCoreCareListAdapter(applicationContext, corecareListArray.size(), corecareListArray, this@PatientDashboard)
                            corecare_recyclerView!!.adapter = coreCareListAdapter
                        } else {
                            topLayerCoreCare!!.visibility=View.GONE
                        }
                    }else {
                        topLayerCoreCare!!.visibility=View.GONE
                    }

                    if (response.has("userDetails")) {
                        userDetails = response.get("userDetails").asJsonObject
                        if (userDetails!=null){
                            if (userDetails.has("namelabel")) {
                                profileNameTextview!!.setText("" + userDetails.get("namelabel").asString)
                            }
                            if (userDetails.has("mobileno")) {
                                userNumber = userDetails.get("mob_countrycode").asString + userDetails.get("mobileno").asString
                            }
                            // Unlike userNumber, this number trims both parts and treats a missing
                            // countrycode as empty; for example, " +44" and "7700 " give
                            // "+447700".
                            if (userDetails.has("phone")) {
                                phoneNumber = (userDetails.get("countrycode")?.asString ?: "").trim() + userDetails.get("phone").asString.trim()
                            }
                            if (userDetails.has("doblabel")) {
                                profileDOBTextView!!.setText("" + userDetails.get("doblabel").asString)
                            }

                            if (userDetails.has("imageLink")) {
                                imageLoading(userDetails.get("imageLink").asString, profileimage!!, PeltaRaXApplication.profile_pic_options,
                                        PeltaRaXApplication.imageLoader)

                            }
                        }
                    }

                    // Moods are read from userDetails as it stands after the block above, so a
                    // response without userDetails reuses the previous object's moods.
                    if (userDetails.has("moods")) {
                        moodsObj = userDetails.get("moods").getAsJsonObject()
                        if (moodsObj!=null){
                            if (moodsObj.has("smiletype")) {
                                moodText!!.setText("" + moodsObj.get("smiletype").asString)
                            }


                            if (moodsObj.has("smileicon")) {
                                imageLoading(moodsObj.get("smileicon").asString, moodImage!!, PeltaRaXApplication.profile_pic_options,
                                        PeltaRaXApplication.imageLoader)

                            }
                        }
                    }


                    // Each of the call, chat and video tabs is visible only when its value is the
                    // string "1"; a missing key or any other value hides it. The shared
                    // profileFunctionsLayer becomes visible whenever a buttons object arrives.
                    if (response.has("buttons")) {
                        buttons=response.get("buttons").asJsonObject
                        if (buttons!=null){
                            if (buttons.has("call")) {
                                if(buttons.get("call").asString.equals("1")){
                                    callTabLayout!!.visibility=View.VISIBLE
                                } else {
                                    callTabLayout!!.visibility= View.GONE
                                }
                            } else {
                                callTabLayout!!.visibility= View.GONE
                            }
                            if (buttons.has("chat")) {
                                if(buttons.get("chat").asString.equals("1")){
                                    chatTabLayout!!.visibility= View.VISIBLE
                                    // The badge shows badgecount only when showbadge is "1" and is
                                    // hidden otherwise. This check runs only while the chat tab is
                                    // visible.
                                    if(userDetails.has("showbadge") && userDetails?.get("showbadge")!=null) {
                                        if(userDetails.get("showbadge").asString.equals("1")){
                                            chatBadgeCountText!!.visibility= View.VISIBLE
                                            chatBadgeCountText!!.setText(userDetails.get("badgecount").asString)
                                        }else{
                                            chatBadgeCountText!!.visibility= View.GONE
                                        }
                                    }else{
                                        chatBadgeCountText!!.visibility= View.GONE
                                    }
                                }else{
                                    chatTabLayout!!.visibility= View.GONE
                                }
                            }else{
                                chatTabLayout!!.visibility= View.GONE
                            }
                            if (buttons.has("video")) {
                                if(buttons.get("video").asString.equals("1")){
                                    videoTabLayout!!.visibility= View.VISIBLE
                                }else{
                                    videoTabLayout!!.visibility= View.GONE
                                }
                            }else{
                                videoTabLayout!!.visibility= View.GONE
                            }
                            profileFunctionsLayer!!.visibility=View.VISIBLE
                        }
                    }

                    // The module list is shown only for a non-empty JSON array; a missing key, a
                    // non-array value or an empty array hides it. The modules field is replaced
                    // only when the value is an array.
                    if (response.has("modules")) {
                        if (response.get("modules")!!.isJsonArray) {
                            modules =  response.get("modules")!!.asJsonArray
                            if (modules != null && modules!!.size() != 0) {
                                patientsDashboardModulesAdpater = PatientsDashboardModulesAdpater(applicationContext, modules!!, this@PatientDashboard)
                                modules_recyclerView!!.adapter = patientsDashboardModulesAdpater
                                modules_recyclerView!!.visibility = View.VISIBLE
                            } else {
                                modules_recyclerView!!.visibility = View.GONE
                            }
                        } else {
                            modules_recyclerView!!.visibility = View.GONE
                        }
                    } else {
                        modules_recyclerView!!.visibility = View.GONE
                    }



                    hideProgressDialog()
                }

                // On failure the views keep their previous content; the dialog is dismissed and
                // the message is shown as a toast.
                override fun responsefailure(failuremessage: String) {
                    Log.e("ClientDet_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure("" + failuremessage)

                }
            })

        }catch (e:Exception){
            Log.e("ClientDet__Exc", "" + e)
            hideProgressDialog()
        }
    }

    override fun onLogout() {

    }

    /**
     * Picks the target screen from the row's JSON. viewtype "listing" with apifunction
     * "filecabinet" opens FileCabinetMain for userkey, and any other listing row opens
     * PatientHealthJourney with its modulefunction. Every other viewtype opens
     * PatientModuleDetailsWeb with viewlink and headerlabel. modulefunction is read for all
     * listing rows, file cabinet rows included.
     */
    override fun onPatientDashModuleListItemClicked(mview: View, pos: Int) {
       if(modules.get(pos).asJsonObject.get("viewtype").asString.equals("listing")){
           val moduleFunction = modules.get(pos).asJsonObject.get("modulefunction").asString
           if(modules.get(pos).asJsonObject.get("apifunction").asString.equals("filecabinet")) {
               val popup = Intent(getApplicationContext(), FileCabinetMain::class.java)
               popup.putExtra("userkey", userkey)
               startActivity(popup)
           }else{
               val popup = Intent(getApplicationContext(), PatientHealthJourney::class.java)
               popup.putExtra("modulefunction", moduleFunction)
               startActivity(popup)
           }
        }else {
           val viewLinkUrl = modules.get(pos).asJsonObject.get("viewlink").asString
           val headerLabel = modules.get(pos).asJsonObject.get("headerlabel").asString
           val popup = Intent(getApplicationContext(), PatientModuleDetailsWeb::class.java)
           popup.putExtra("viewlink", viewLinkUrl)
           popup.putExtra("headerLabel", headerLabel)
           startActivity(popup)
        }

    }


    /**
     * Request code 42 ties this request to callPhone in onRequestPermissionsResult. Below API 23
     * the request is skipped, since permissions there are granted at install, and callPhone runs
     * directly.
     */
    fun checkPermission() {

        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
                    42)
            return
        } else {
            callPhone()
        }
    }

    /**
     * Same flow as checkPermission, but with code 43, which leads to callPhoneCoreCare and
     * CORECAREPHONE.
     */
    fun checkPermissionCoreCare() {

        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
                    43)
            return
        } else {
            callPhoneCoreCare()
        }
    }

    /**
     * The code 21 test sits outside the chain below, so a granted RECORD_AUDIO runs init on its
     * own. For codes 42 and 43 only the first result is checked, while both camera and microphone
     * codes require every returned entry to be granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) init()
        if (requestCode == 42) {
            if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone()
            }
        }else  if (requestCode == 43) {
            if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhoneCoreCare()
            }
        }else  if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // Camera and microphone are requested together, and video opens only if every returned
            // entry is granted; an interrupted request returns none.
            var allPermissionGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                allPermissionGranted = allPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (allPermissionGranted) {
                val popup = Intent(getApplicationContext(), VideoChatActivity::class.java)
                popup.putExtra("userkey", "" + userkey)
                popup.putExtra("type", "user")
                startActivity(popup)
            } else {
                Toast.makeText(this,
                        R.string.permissions_needed,
                        Toast.LENGTH_LONG).show()
            }
        }else  if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE_CORECARE) {
            // Same all-granted rule as the dashboard video branch; here "userkey" carries the core
            // care member chosen earlier and "foruser" carries the patient.
            var allPermissionGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                allPermissionGranted = allPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (allPermissionGranted) {
                val popup = Intent(getApplicationContext(), VideoChatActivity::class.java)
                popup.putExtra("userkey", "" + CORECAREKEY)
                popup.putExtra("foruser", "" + userkey)
                popup.putExtra("type", "user")
                startActivity(popup)
            } else {
                Toast.makeText(this,
                        R.string.permissions_needed,
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Checks the permission again, so a direct call asks with code 42 before dialing. An empty
     * userNumber makes it return without a message. ACTION_CALL places the call directly rather
     * than opening the dialer for confirmation.
     */
    fun callPhone() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request permission
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 42)
        } else {
            if(userNumber!=null && userNumber.length!=0) {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:" + userNumber)
                startActivity(callIntent)
            }
        }
    }
    /**
     * Same as callPhone, but dials CORECAREPHONE and asks with code 43.
     */
    fun callPhoneCoreCare() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request permission
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 43)
        } else {
            if(CORECAREPHONE!=null && CORECAREPHONE.length!=0) {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:" + CORECAREPHONE)
                startActivity(callIntent)
            }
        }
    }

    /**
     * The row's userkey becomes sharedUserKey and the patient's key goes as foruser, along with
     * the row's groupkey. Both userkey and groupkey must exist on the member.
     */
    override fun onCoreCareChatClicked(mview: View, pos: Int) {
        val userKey=corecareListArray.get(pos).asJsonObject.get("userkey").asString
        val groupkey=corecareListArray.get(pos).asJsonObject.get("groupkey").asString

        val popup = Intent(getApplicationContext(), ChatActivityPage::class.java)
        popup.putExtra("sharedUserKey", "" + userKey)
        popup.putExtra("foruser", "" + userkey)
        popup.putExtra("groupkey", "" + groupkey)
        startActivity(popup)
    }

    /**
     * CORECAREKEY is stored before the permission check, so a later request result can still find
     * the member.
     */
    override fun onCoreCareVideoClicked(mview: View, pos: Int) {
        val userKey=corecareListArray.get(pos).asJsonObject.get("userkey").asString
        CORECAREKEY=userKey
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone_CoreCare()
        } else {
            val popup = Intent(getApplicationContext(), VideoChatActivity::class.java)
            popup.putExtra("userkey", "" + userKey)
            popup.putExtra("foruser", "" + userkey)
            popup.putExtra("type", "user")
            startActivity(popup)
        }
    }

    /**
     * The number is stored even when blank; a blank or whitespace-only number shows a toast
     * instead of asking for CALL_PHONE.
     */
    override fun onCoreCarePhoneClicked(mview: View, pos: Int) {
        val phone=corecareListArray.get(pos).asJsonObject.get("phone").asString
        CORECAREPHONE=phone
        if(phone.trim().length!=0){
            checkPermissionCoreCare()
        }else{
            showToastFailure("Phone number unavalable.")
        }

    }

    /**
     * Email taps here, and plain row taps below, do nothing on this screen.
     */
    override fun onCoreCareEmailClicked(mview: View, pos: Int) {

    }

    override fun onCoreCareItemClicked(mview: View, pos: Int) {

    }

    /**
     * The receiver registered in onCreate and a running call timer end with the screen.
     */
    override fun onDestroy() {
        unregisterReceiver(mReceiver)
        cancelTimer()
        super.onDestroy()
    }

    /**
     * Home in the action bar finishes this screen directly rather than going through
     * onBackPressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                // app icon in action bar clicked
                this.finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any touch while a view has focus first hides the soft keyboard, then the event is dispatched
     * as usual, so this never consumes the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }



    /**
     * The current call: an Outgoing or Incoming object, or null. It is set by updateUI on each
     * state and by loginWithToken. The hold, mute and end methods treat anything that is not
     * Outgoing as Incoming.
     */
    private var callData: Any? = null
    private var callTimer: Timer? = null

    /**
     * Toggle states for the call screen buttons, flipped by their click handlers and all reset to
     * false by onClickBtnEndCall.
     */
    private var isSpeakerOn = false
    private var isHoldOn = false
    private var isMuteOn = false



    /**
     * Request codes that route onRequestPermissionsResult: 1 and 2 for camera with microphone,
     * from the video tab and from a core care member; 21 for RECORD_AUDIO before init. The
     * CALL_PHONE methods write 42 and 43 as literals.
     */
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE_CORECARE = 2
    private val PERMISSIONS_REQUEST_CODE = 21


    /**
     * Seconds of the answered call, advanced by the timer task and reset to 0 by cancelTimer.
     */
    internal var tick = 0

    /**
     * The listener is registered before login starts, so the backend has this activity to report
     * the login result and call states to.
     */
    private fun init() {
        registerBackendListener()
        loginWithToken()
    }

    private fun registerBackendListener() {
        // Registers with both the backend and Utils; appref.backend() must be non-null at this
        // point.
        appref.backend()!!.setListener(this)
        Utils.setBackendListener(this)
    }

    /**
     * If Utils already reports a login, no new login is made and any stored incoming call becomes
     * callData. Otherwise login waits until the Firebase instance ID resolves; the token itself is
     * not passed on here.
     */
    private fun loginWithToken() {
        if (Utils.getLoggedinStatus()) {
            callData = Utils.getIncoming()
        } else {
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this
            ) { instanceIdResult ->
                Log.e("PlivoLOG_tk", "token received")
                appref.backend()!!.login()
            }
        }
    }

    private fun logout() {
        appref.backend()!!.logout()
    }

    /**
     * IDLE replaces the content view with the call layout and dials phoneNumber. RINGING and
     * ANSWERED rely on that layout's caller_state view. REJECTED and HANGUP stop the timer, put
     * the dashboard's own views back and run updateUI with IDLE and no call data.
     */
    private fun showOutCallUI(state: STATE, outgoing: Outgoing?) {
        // The enum name, for example "IDLE", is the first status text the call layout shows.
        val status = state.name
        val caller = phoneNumber
        when (state) {

            STATE.IDLE -> {
                // The current root view is captured before setContentView replaces it; without it,
                // the hang-up branch would have nothing to restore.
                dashboardView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
                setContentView(R.layout.call)
                val callerNameView = findViewById<View>(R.id.caller_name) as TextView
                val callerStateView = findViewById<View>(R.id.caller_state) as TextView
                callerNameView.text = caller
                callerStateView.text = status
                // Dialing comes after the call layout is in place, so later RINGING and ANSWERED
                // states find caller_state.
                makeCall(caller)
            }

            STATE.RINGING -> {
                val callerStateView = findViewById<View>(R.id.caller_state) as TextView
                callerStateView.text = "Ringing..."
            }

            // The count starts from zero because startTimer first calls cancelTimer, which resets
            // tick.
            STATE.ANSWERED -> startTimer()

            STATE.REJECTED, STATE.HANGUP -> {
                cancelTimer()
                // Clearing dashboardView stops a second hang-up state from restoring again. The
                // updateUI call passes null, so callData is dropped and showOutCallUI is not
                // entered again.
                if (dashboardView != null) setContentView(dashboardView)
                dashboardView = null
                updateUI(STATE.IDLE, null)
            }

            else -> {
            }
        }

    }

    private fun startTimer() {
        cancelTimer()

        // Timer(false) runs its task on a non-daemon background thread. The first run comes after
        // 100 ms and then every second, and each run posts to the UI thread because it touches
        // views.
        callTimer = Timer(false)
        callTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Worked example: tick 3725 gives hours 1, rest 125, mins 2, secs 5 and
                    // "01:02:05"; tick 65 gives hours 0 and so the short form "01:05".
                    val hours = TimeUnit.SECONDS.toHours(tick.toLong()).toInt()
                    // seconds left over after whole hours, without changing the running tick
                    val rest = tick - TimeUnit.HOURS.toSeconds(hours.toLong()).toInt()
                    val mins = TimeUnit.SECONDS.toMinutes(rest.toLong()).toInt()
                    val secs = rest - TimeUnit.MINUTES.toSeconds(mins.toLong()).toInt()
                    var text = ""
                    if (hours > 0) {
                        text = String.format("%02d:%02d:%02d", hours, mins, secs)
                    } else {
                        text = String.format("%02d:%02d", mins, secs)
                    }
                    val callerStateView = findViewById<View>(R.id.caller_state) as TextView?
                    if (callerStateView != null) {
                        callerStateView.visibility = View.VISIBLE
                        callerStateView.text = text
                        // tick advances only while caller_state is in the current layout, so no
                        // time is counted while the dashboard is on screen.
                        tick++
                    }

                }
            }
        }, 100L, TimeUnit.SECONDS.toMillis(1))
    }

    /**
     * Works even when no timer has been created yet. The cancelled Timer stays in callTimer until
     * startTimer replaces it.
     */
    private fun cancelTimer() {
        if (callTimer != null)
            callTimer!!.cancel()
        tick = 0
    }

    /**
     * When the backend has no outgoing object, nothing is dialed and the call layout keeps showing
     * the IDLE status.
     */
    private fun makeCall(phoneNum: String) {
        val out = appref.backend()!!.outgoing

        if (out != null) {
            out.call(phoneNum)
        }
    }

    /**
     * Dials phoneNumber, which is filled only when the details response carries phone.
     */
    fun onClickBtnMakeCall() {
        showOutCallUI(STATE.IDLE, null)
    }

    /**
     * Stops the timer and hangs up the current call, then clears the three toggles and turns
     * speakerphone off, so the next call starts from those defaults.
     */
    fun onClickBtnEndCall(v: View) {
        val myAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        cancelTimer()
        endCall()
        isSpeakerOn = false
        isHoldOn = false
        isMuteOn = false
        myAudioManager.isSpeakerphoneOn = false
    }

    /**
     * Does nothing when no call is held.
     */
    fun endCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                val out = callData as Outgoing?
                out!!.hangup()
            } else {
                val inc = callData as Incoming?
                inc!!.hangup()
            }
        }
    }

    /**
     * Turning the speaker off ends in MODE_NORMAL and turning it on ends in MODE_IN_CALL.
     * isSpeakerOn is then copied to isSpeakerphoneOn so the audio route follows the button.
     */
    fun onClickBtnSpeaker(v: View) {
        val myAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val btn_speaker = findViewById<View>(R.id.speaker) as ImageButton
        if (isSpeakerOn) {
            isSpeakerOn = false
            btn_speaker.setImageResource(R.drawable.speaker)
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

    /**
     * The image and the flag flip even when callData is null, in which case holdCall and
     * unHoldCall do nothing.
     */
    fun onClickBtnHold(v: View) {
        val btn_hold = findViewById<View>(R.id.hold) as ImageButton
        if (isHoldOn) {
            isHoldOn = false
            btn_hold.setImageResource(R.drawable.hold)
            unHoldCall()
        } else {
            isHoldOn = true
            btn_hold.setImageResource(R.drawable.hold_selected)
            holdCall()
        }
    }

    fun holdCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                val out = callData as Outgoing?
                out!!.hold()
            } else {
                val inc = callData as Incoming?
                inc!!.hold()
            }
        }

    }

    fun unHoldCall() {

        if (callData != null) {
            if (callData is Outgoing) {
                val out = callData as Outgoing?
                out!!.unhold()
            } else {
                val inc = callData as Incoming?
                inc!!.unhold()
            }
        }

    }

    /**
     * Same toggle pattern as hold, applied to mute and unmute.
     */
    fun onClickBtnMute(v: View) {
        val btn_mute = findViewById<View>(R.id.mute) as ImageButton
        if (isMuteOn) {
            isMuteOn = false
            btn_mute.setImageResource(R.drawable.mute)
            unMuteCall()
        } else {
            isMuteOn = true
            btn_mute.setImageResource(R.drawable.mute_selected)
            muteCall()
        }
    }

    fun muteCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                val out = callData as Outgoing?
                out!!.mute()
            } else {
                val inc = callData as Incoming?
                inc!!.mute()
            }
        }
    }

    fun unMuteCall() {
        if (callData != null) {
            if (callData is Outgoing) {
                val out = callData as Outgoing?
                out!!.unmute()
            } else {
                val inc = callData as Incoming?
                inc!!.unmute()
            }
        }
    }

    /**
     * Whatever the state, Outgoing data always reaches showOutCallUI; the state test only decides
     * whether the login labels are refreshed. Those labels are set, and call_btn is enabled, only
     * when call_btn, logged_in_as and logging_in_label are all in the current layout.
     */
    fun updateUI(state: STATE, data: Any?) {
        // callData is replaced on every call, including with null after a hang-up, before any view
        // work.
        callData = data
        if (state != STATE.REJECTED && state != STATE.HANGUP && state != STATE.INVALID) {
            if (findViewById<View>(R.id.call_btn) != null && findViewById<View>(R.id.logged_in_as) != null
                    && findViewById<View>(R.id.logging_in_label) != null) {
                (findViewById<View>(R.id.logging_in_label) as AppCompatTextView).text = "Logged in as:"
                (findViewById<View>(R.id.logged_in_as) as AppCompatTextView).text = Utils.USERNAME
                findViewById<View>(R.id.call_btn).isEnabled = true
                if (data != null && data is Outgoing) {
                    showOutCallUI(state, data)
                }
            } else if (data != null && data is Outgoing) {
                showOutCallUI(state, data)
            }
        } else if (data != null && data is Outgoing) {
            showOutCallUI(state, data)
        }
    }

    // BackendListener

    override fun onLogin(success: Boolean) {
        // Only logs the result; no view changes, even though the block runs on the UI thread.
        runOnUiThread {
            if (success) {
                Log.e("PlivoLOG_a","login success")
            } else {
               Log.e("PlivoLOG_b","login fail")
            }
        }
    }


    /**
     * Incoming calls produce no UI here; the posted block is empty.
     */
    override fun onIncomingCall(data: Incoming, status: STATE) {
        runOnUiThread { }
    }

    override fun onOutgoingCall(data: Outgoing, status: STATE) {
        Log.e("PlivoLOG_out","status = " + status)
        // updateUI touches views, so it runs on the UI thread; the nested post queues it once more
        // but it still runs there.
        runOnUiThread { runOnUiThread { updateUI(status, data) } }
    }

    override fun mediaMetrics(eventArgs: HashMap<*, *>) {

    }

    override fun onIncomingDigit(digit: String) {
        runOnUiThread {
            // The digit is formatted into the dtmf_received string and shown as a short toast.
            Toast.makeText(this@PatientDashboard, String.format(getString(R.string.dtmf_received), digit), Toast.LENGTH_SHORT).show()
        }
    }
}
