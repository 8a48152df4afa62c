/*
 * A settings screen that shows the signed-in user's profile, a security section that expands and
 * collapses, an about link and a logout action. onCreate binds the views and wires the click
 * handlers, and onResume syncs the number-lock row and switch from appref and then reloads the
 * profile. The number-lock update, logout and profile fetch all go through
 * WebManager.Sessionrequestforuser with a webservicelistener callback. Each one shows a progress
 * dialog and sets isApiWorking, then clears both on success, failure or a thrown exception. The
 * number-lock state is flipped in appref only after the server confirms the change.
 */
package com.talriria.enterprise.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.google.gson.JsonObject
import com.heapanalytics.android.Heap
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication

import retrofit2.Response

class SettingsActivity : BaseActivity() {

    lateinit var backImageView: ImageView
    lateinit var changeNumberLockRow: RelativeLayout
    lateinit var aboutRow: RelativeLayout
    lateinit var securityRow: RelativeLayout
    lateinit var logoutRow: RelativeLayout
    lateinit var securitySubrow: LinearLayout
    lateinit var securityArrow: ImageView
    lateinit var biometricRow: RelativeLayout
    lateinit var biometricSwitch: Switch
    lateinit var numberLockSwitch: Switch
    /**
     * Tracks whether the security subrow is expanded. It starts false to match the collapsed
     * subrow and the arrow's rotation of 0.
     */
    var securityRowSelected: Boolean = false
    /**
     * Stays null until the user toggles the biometric switch, then mirrors appref.touchId.
     */
    var isBiometricId: Boolean ?= null
    /**
     * Stays null until a number-lock update succeeds, then holds the new state.
     */
    public var isNumberLock: Boolean ?= null
    internal var webmanager = WebManager()
    /**
     * All three request methods share this flag. It is true from the start of a request until its
     * success callback, failure callback or catch block resets it.
     */
    var isApiWorking = false

    lateinit var profileImage : ImageView
    lateinit var profileName : TextView
    lateinit var profileEmail : TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        backImageView = findViewById(R.id.backImageView)
        changeNumberLockRow = findViewById(R.id.changeNumberLockRow)
        aboutRow = findViewById(R.id.aboutRow)
        securityRow = findViewById(R.id.securityRow)
        logoutRow = findViewById(R.id.logoutRow)
        securitySubrow = findViewById(R.id.securitySubrow)
        securityArrow = findViewById(R.id.securityArrow)
        biometricRow = findViewById(R.id.biometricRow)
        biometricSwitch = findViewById(R.id.biometricSwitch)
        numberLockSwitch = findViewById(R.id.numberLockSwitch)
        profileImage = findViewById(R.id.profileImage)
        profileName = findViewById(R.id.profileName)
        profileEmail = findViewById(R.id.profileEmail)
        backImageView.setOnClickListener {
            onBackPressed()
        }

        // Picks the mode NumberLockActivity opens in. With the lock off and a stored PIN of null,
        // empty, "0" or "0000", it opens as "initial". For example, "0000" gives "initial" and
        // "1234" gives "update". With the lock on, it always opens as "update".
        changeNumberLockRow.setOnClickListener {
            var intent = Intent(applicationContext, NumberLockActivity::class.java)
            if(!appref.numberLock) {
                if(appref.userNumberLock.isNullOrEmpty() || appref.userNumberLock.equals("0") || appref.userNumberLock.equals("0000")) {
                    //Initial launch
                    intent.putExtra("type", "initial")
                } else {
                    intent.putExtra("type", "update")
                }
            } else {
                intent.putExtra("type", "update")
            }
            startActivity(intent)
        }

        aboutRow.setOnClickListener {
            var intent = Intent(applicationContext, AboutPeltaRa::class.java)
            startActivity(intent)
        }

        // Each tap flips securityRowSelected and sets the subrow's visibility and the arrow's
        // rotation to match, so the three never drift apart.
        securityRow.setOnClickListener {
            if(securityRowSelected) {
                securityRowSelected = false
                securitySubrow.visibility = View.GONE
                securityArrow.rotation = 0f
            }else {
                securityRowSelected = true
                securitySubrow.visibility = View.VISIBLE
                securityArrow.rotation = 180f

            }
        }

        logoutRow.setOnClickListener {
            // Logout needs the user to confirm. Cancel only dismisses the dialog, and OK starts
            // logoutApi.
            val builder = AlertDialog.Builder(this@SettingsActivity)
            builder.setMessage("Are you sure you want to logout?")
            builder.setPositiveButton("OK"){dialog, which ->
                logoutApi()
            }
            builder.setNegativeButton("Cancel"){dialog,which ->
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()

        }

        // The biometric row starts hidden. It becomes visible only on API 23 or later, with the
        // fingerprint permission granted and fingerprint hardware detected.
        biometricRow.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= 23) // Android M
        {
            // Without the fingerprint permission, onCreate returns here and the biometric row
            // stays hidden.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val fingerprintManager = FingerprintManagerCompat.from(this)
            if (fingerprintManager.isHardwareDetected)
            {
                biometricRow.visibility = View.VISIBLE
                // The switch starts from the stored touchId flag.
                biometricSwitch.isChecked = appref.touchId
            }else {
                biometricRow.visibility = View.GONE
            }
        }

        // The biometric toggle only writes the local appref.touchId flag and makes no server call.
        biometricSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                appref.touchId = true
                isBiometricId = true
            }else {
                appref.touchId = false
                isBiometricId = false
            }
        }
        // A click listener is used instead of a checked-change listener. Because of that, the
        // isChecked assignments in onResume and updateNumberLockApi do not re-enter this handler
        // or send another request.
        numberLockSwitch.setOnClickListener {
            Log.e("Numberokc_state_b "," appref.numberLock = "+appref.numberLock)
            if( (appref.numberLock) ){
                if(!appref.numberLock && (appref.userNumberLock.isNullOrEmpty() || appref.userNumberLock.equals("0")) ) {
                    Log.e("Numberokc_state_b2 "," appref.numberLock = "+appref.numberLock)
                    var intent = Intent(applicationContext, NumberLockActivity::class.java)
                    intent.putExtra("type", "initial")
                    startActivity(intent)
                }else{
                    updateNumberLockApi()
                    Log.e("Numberokc_state_b3 "," appref.numberLock = "+appref.numberLock)
                }
            }else{
                // With the lock off and no usable PIN stored (null, empty, "0" or "0000"), the
                // user is sent to set one up in "initial" mode instead of calling the server. Any
                // other stored PIN toggles the lock through updateNumberLockApi.
                if(!appref.numberLock && (appref.userNumberLock.isNullOrEmpty() || appref.userNumberLock.equals("0") || appref.userNumberLock.equals("0000"))) {
                    Log.e("Numberokc_state_b4 "," appref.numberLock = "+appref.numberLock)
                    var intent = Intent(applicationContext, NumberLockActivity::class.java)
                    intent.putExtra("type", "initial")
                    startActivity(intent)
                }else{
                    updateNumberLockApi()
                    Log.e("Numberokc_state_b5 "," appref.numberLock = "+appref.numberLock)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e("Numberokc_state ","appref.numberLock = "+appref.numberLock)
        // The change-PIN row is hidden only when the lock is off and the stored PIN is "0", null
        // or empty. For example, lock off with "0" hides the row, and lock off with "5678" shows
        // it.
        if(!appref.numberLock)
        {
            if(appref.userNumberLock.equals("0") || appref.userNumberLock.isNullOrEmpty()){
                changeNumberLockRow.visibility = View.GONE
            }else{
                changeNumberLockRow.visibility = View.VISIBLE
            }

        }else{
            changeNumberLockRow.visibility = View.VISIBLE
        }
        // The switch is reset from appref on each resume, so it reflects any change made in
        // NumberLockActivity.
        numberLockSwitch.isChecked = appref.numberLock

        // Runs on every resume, so the profile also refreshes when returning from
        // NumberLockActivity or AboutPeltaRa.
        getUserdetails()

    }

    fun updateNumberLockApi() {
        try {
            showProgressDialog("")
            isApiWorking = true

            val jsonObject = JsonObject()
            // The requested value is the opposite of the current state: "1" asks to enable the
            // lock when it is off, and "0" asks to disable it when it is on.
            if(appref.numberLock == false) {
                jsonObject.addProperty("enablenumberlock", "1")
            }else{
                jsonObject.addProperty("enablenumberlock", "0")
            }
            Log.e("UpNumberLock_in", "" + jsonObject)
            webmanager.Sessionrequestforuser(jsonObject, "updatebiometriclogin", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("UpNumberLock_S", "" + response)
                    isApiWorking = false
                    // appref, the switch and isNumberLock are flipped together only here, after
                    // the server accepts the change. Until this point the stored state is
                    // unchanged.
                    if(appref.numberLock == false) {
                        appref.numberLock = true
                        numberLockSwitch.isChecked = true
                        isNumberLock = true
                    } else {
                        appref.numberLock = false
                        numberLockSwitch.isChecked = false
                        isNumberLock = false

                    }
                    Log.e("Numberokc_state_b6 "," appref.numberLock = "+appref.numberLock)
                    hideProgressDialog()
                }
                override fun responsefailure(failuremessage: String) {
                    Log.e("UpNumberLock_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                    isApiWorking = false
                    // The user's tap already toggled the switch visually. Resetting it to the
                    // unchanged appref value undoes that toggle when the request fails.
                    numberLockSwitch.isChecked = appref.numberLock

                }
            })
        } catch (e: Exception) {
            Log.e("UpNumberLock_Exc", "" + e)
            hideProgressDialog()
            isApiWorking = false
            // A thrown exception gets the same rollback as a failure response, so the switch
            // matches appref again.
            numberLockSwitch.isChecked = appref.numberLock
        }

    }


    fun logoutApi() {
        try {
            showProgressDialog("")
            isApiWorking = true

            val jsonObject = JsonObject()
            jsonObject.addProperty("userkey", "" + appref.userKey)
            Log.e("Logout_in", "" + jsonObject)
            webmanager.Sessionrequestforuser(jsonObject, "logout", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("Logout_S", "" + response)
                    isApiWorking = false

                    // The login flag is cleared only after the server confirms the logout. If the
                    // request fails, the user stays logged in on this screen.
                    appref.isUserLogin = false

                    hideProgressDialog()
                    // Resets the analytics identity so later events are not tied to the user who
                    // logged out.
                    Heap.resetIdentity()
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    // The clear-top and clear-task flags, together with finishAffinity, leave the
                    // login screen as the only activity. Back cannot then return to settings.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finishAffinity()
                }
                override fun responsefailure(failuremessage: String) {
                    Log.e("Logout_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure(failuremessage)
                    isApiWorking = false

                }
            })
        } catch (e: Exception) {
            Log.e("Logout_Exc", "" + e)
            hideProgressDialog()
            isApiWorking = false
        }

    }

    fun getUserdetails() {
        try {
            showProgressDialog("")
            isApiWorking = true

            val jsonObject = JsonObject()
            jsonObject.addProperty("userKey", "" + appref.userKey)
            Log.e("UserDet_in", "" + jsonObject)
            webmanager.Sessionrequestforuser(jsonObject, "orguser/profileinfo", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("UserDet_S", "" + response)
                    isApiWorking = false

                    // The profile views are filled only when the response has "finalArr".
                    // Otherwise they keep their previous text and image, and the progress dialog
                    // is still hidden below.
                    if (response.has("finalArr")) {
                        val jResults = response.get("finalArr").asJsonObject

                        profileName.text = jResults.get("namelabel").asString
                        profileEmail.text = jResults.get("email").asString

                        // An image loads only when imageLink is present and not empty. An empty
                        // link leaves the current profile image in place.
                        if (jResults.has("imageLink")) {
                          val  imageLink = jResults.get("imageLink").asString
                            if (imageLink.length > 0) {
                                imageLoading(jResults.get("imageLink").asString, profileImage, PeltaRaXApplication.profile_pic_options, PeltaRaXApplication.imageLoader)
                            }
                        }
                    }


                    hideProgressDialog()
                }
                override fun responsefailure(failuremessage: String) {
                    Log.e("UserDet_F", "" + failuremessage)
                    hideProgressDialog()
                    // A failed profile fetch shows a toast but leaves the settings controls
                    // usable.
                    showToastFailure(failuremessage)
                    isApiWorking = false

                }
            })
        } catch (e: Exception) {
            Log.e("UserDet_Exc", "" + e)
            hideProgressDialog()
            isApiWorking = false
        }


    }

}
