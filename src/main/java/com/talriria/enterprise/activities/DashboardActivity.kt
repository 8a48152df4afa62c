/*
 * Shows the signed-in user's profile header and a list of menu modules, both taken from the
 * "dashboard" web call that runs on every resume and on pull-to-refresh. getDashboardApi fills
 * userinfo and moduleListArray, builds a DashboardListAdapter and shows or hides the views. The
 * adapter calls back into onModuleListItemClicked, which routes to another activity by "viewtype"
 * and "modulefunction". isApiWorking keeps the swipe handler from starting a second request while
 * one is running. isProgressShowing makes each showProgressDialog pair with a single
 * hideProgressDialog. Back needs two presses within 1500 ms to quit, unless the fragment back
 * stack is not empty.
 */
package com.talriria.enterprise.activities

import android.graphics.Bitmap
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.DashboardListItemListener
import com.talriria.enterprise.recycleradapters.DashboardListAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import retrofit2.Response

import kotlin.system.exitProcess

class DashboardActivity : BaseActivity(), DashboardListItemListener {

    var mySwipeRefreshLayout: SwipeRefreshLayout? = null
    var topLayer: LinearLayout? = null
    var profileImageView: ImageView? = null
    var profileNameText: TextView? = null
    var orgNameText: TextView? = null
    var welcomeText: TextView? = null
    var modules_recyclerView: RecyclerView? = null

    internal var webmanager = WebManager()

    private lateinit var mReceiver: BroadcastReceiver
    var mLayoutManager: LinearLayoutManager? = null
    private var dashboardListAdapter: DashboardListAdapter? = null

    /**
     * Set by the first back press and cleared 1500 ms later by a posted Runnable, so a second
     * press only quits inside that window.
     */
    var isFirstBackPressed = false
    /**
     * Replaced on each response that has a "menus" array; onModuleListItemClicked indexes it by
     * adapter position, so it must stay the same array the current adapter was built from.
     */
    var moduleListArray = JsonArray()
    /**
     * True from the moment a request starts until its success, failure or exception path clears
     * it; only the swipe handler checks it.
     */
    var isApiWorking = false
    var userinfo = JsonObject()
    /**
     * Tracks whether this activity has the progress dialog open, so a request never shows it twice
     * and each path hides it at most once.
     */
    var isProgressShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard)

        mySwipeRefreshLayout = findViewById<View>(R.id.mySwipeRefreshLayout) as SwipeRefreshLayout

        topLayer = findViewById<View>(R.id.topLayer) as LinearLayout
        profileImageView = findViewById<View>(R.id.profileImageView) as ImageView
        profileNameText = findViewById<View>(R.id.profileNameText) as TextView
        orgNameText = findViewById<View>(R.id.orgNameText) as TextView
        welcomeText = findViewById<View>(R.id.welcomeText) as TextView
        modules_recyclerView = findViewById<View>(R.id.modules_recyclerView) as RecyclerView

        // When a request is running, the swipe does nothing; otherwise the swipe spinner is
        // stopped at once and the progress dialog from getDashboardApi takes its place.
        mySwipeRefreshLayout!!.setOnRefreshListener {
            if (!isApiWorking) {
                if (mySwipeRefreshLayout!!.isRefreshing) {
                    mySwipeRefreshLayout!!.isRefreshing = false
                }
                getDashboardApi()
            }
        }
        mLayoutManager = LinearLayoutManager(this)
        modules_recyclerView!!.setLayoutManager(mLayoutManager)
        modules_recyclerView!!.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()
        // Runs on first start (after onCreate) and each return to the screen, so the dashboard is
        // refetched every time it comes to the foreground.
        getDashboardApi()
    }

    fun getDashboardApi() {
        try {
            if (!isProgressShowing) {
                isProgressShowing = true
                showProgressDialog("")
            }
            isApiWorking = true
            // The request body is an empty JSON object; the "dashboard" name passed below selects
            // the call.
            val parameter = JsonObject()

            Log.e("dashboard_in", "" + parameter)
            webmanager.Sessionrequestforuser(parameter, "dashboard", object : webservicelistener {
                override fun responsefailure(failuremessage: String) {
                    Log.e("dashboard_F", "" + failuremessage)
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                    showToastFailure(failuremessage)
                    isApiWorking = false
                }

                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("dashboard_S", "" + response)
                    isApiWorking = false
                    // The whole header, including the fixed "Welcome" text and the visibility of
                    // topLayer, is only updated when the response carries "userinfo"; each field
                    // inside it is optional.
                    if (response.has("userinfo") && response.get("userinfo") != null) {
                        userinfo = response.get("userinfo").asJsonObject
                        if (userinfo.has("imagepath") && userinfo.get("imagepath") != null) {
                            val imagepath = userinfo.get("imagepath").asString
                            imageloading(imagepath, profileImageView!!, PeltaRaXApplication.imageLoader)
                        }
                        if (userinfo.has("name") && userinfo.get("name") != null) {
                            profileNameText!!.setText(userinfo.get("name").asString)
                        }
                        welcomeText!!.setText("Welcome")
                        if (userinfo.has("organizationname") && userinfo.get("organizationname") != null) {
                            orgNameText!!.setText(userinfo.get("organizationname").asString)
                        }
                        topLayer!!.visibility = View.VISIBLE
                    }
                    // A missing, non-array or empty "menus" hides the list. In the missing or
                    // non-array case moduleListArray keeps its previous contents.
                    if (response.has("menus") && response.get("menus").isJsonArray) {
                        moduleListArray = response.get("menus").asJsonArray
                        if (moduleListArray != null && moduleListArray.size() != 0) {
                            // A new adapter is built for every successful response, with this
                            // activity as the click listener.
                            dashboardListAdapter = DashboardListAdapter(applicationContext, moduleListArray, this@DashboardActivity)
                            modules_recyclerView!!.adapter = dashboardListAdapter
                            modules_recyclerView!!.visibility = View.VISIBLE
                        } else {
                            modules_recyclerView!!.visibility = View.GONE
                        }
                    } else {
                        modules_recyclerView!!.visibility = View.GONE
                    }
                    // The dialog is hidden only after the views are updated, so the user never
                    // sees a half-filled screen without the progress dialog.
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                }
            })
        } catch (e: Exception) {
            // Any exception thrown in this block resets both flags and the dialog, so a later
            // swipe can try again.
            Log.e("dashboard__Exc", "" + e)
            if (isProgressShowing) {
                hideProgressDialog()
                isProgressShowing = false
            }
            isApiWorking = false
        }
    }

    override fun onModuleListItemClicked(mview: View, pos: Int) {
        // pos is an index into moduleListArray; "viewtype" selects between opening a native screen
        // and opening a web page.
        val moduleObj = moduleListArray[pos].asJsonObject
        val viewType = moduleObj.get("viewtype").asString
        Log.e("moduleObj_", moduleObj.toString())
        if (viewType.equals("module")) {
            val modulefunction = moduleObj.get("modulefunction").asString
            // "users" and "orgusers" both open PatientListingActivity and pass the value on as an
            // extra; any other modulefunction not listed here, or any other viewtype, does
            // nothing.
            if (modulefunction.equals("users")) {
                val patientListingIntent = Intent(applicationContext, PatientListingActivity::class.java)
                patientListingIntent.putExtra("modulefunction", modulefunction)
                startActivity(patientListingIntent)
            } else if (modulefunction.equals("orgusers")) {
                val patientListingIntent = Intent(applicationContext, PatientListingActivity::class.java)
                patientListingIntent.putExtra("modulefunction", modulefunction)
                startActivity(patientListingIntent)
            } else if (modulefunction.equals("settings")) {
                val settingsIntent = Intent(applicationContext, SettingsActivity::class.java)
                startActivity(settingsIntent)
            } else if (modulefunction.equals("contents")) {
                val educationIntent = Intent(applicationContext, ClinicalEduActivity::class.java)
                startActivity(educationIntent)
            }

        } else if (viewType.equals("webview")) {
            // The link and label go to PatientModuleDetailsWeb, and the label is passed under the
            // key "headerLabel".
            val viewlink = moduleObj.get("viewlink").asString
            val mainlabel = moduleObj.get("mainlabel").asString
            val modulesDetailsIntent = Intent(applicationContext, PatientModuleDetailsWeb::class.java)
            modulesDetailsIntent.putExtra("viewlink", viewlink)
            modulesDetailsIntent.putExtra("headerLabel", mainlabel)
            startActivity(modulesDetailsIntent)
        }

    }

    override fun onBackPressed() {

        var fragmentManager: FragmentManager = this.supportFragmentManager
        var backStackCount: Int = fragmentManager.backStackEntryCount
        // With any fragment entry on the back stack, a single press quits the app at once.
        if (backStackCount != 0) {
            Log.e("TestBack_1", "teas1 backstack !=0")
            QuitApp()
        } else {
            if (isFirstBackPressed) {
                Log.e("TestBack_1", "teas1 backstack euals 0")
                QuitApp()
            } else {
                isFirstBackPressed = true
                showToastMessage("Press back again to exit", Gravity.BOTTOM)
                // Example: first press at t=0 sets the flag. A press at t=1.2 s quits. A press at
                // t=1.6 s finds the flag cleared and only shows the toast again.
                Handler().postDelayed({ isFirstBackPressed = false }, 1500)
            }
        }

    }

    /**
     * finish() closes this activity, and exitProcess(0) then ends the whole process, along with
     * any other activities in it.
     */
    fun QuitApp() {
        finish()
        exitProcess(0)
    }

    /**
     * Display options come from PeltaRaXApplication.profile_pic_options. The loading listener and
     * the progress callback take no action.
     */
    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        // displayImage loads imageurl into imageview asynchronously. The listener methods and the
        // trailing progress lambda are empty, so neither a failure nor a completed load changes
        // anything here.
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {
            }

            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
            }

            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap?) {
            }

            override fun onLoadingCancelled(imageUri: String, view: View?) {
            }
        }, { imageUri, view, current, total ->
        })
    }


}
