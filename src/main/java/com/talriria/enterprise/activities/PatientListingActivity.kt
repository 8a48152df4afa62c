/*
 * Shows two paged, searchable lists in one RecyclerView: one from the "users" request and one from
 * the "orgusers" request, chosen by tabPos. Tab clicks, the search action, onResume and a
 * broadcast all load the first page of the current tab, which replaces the list and its adapter.
 * Scrolling to the last fully visible row then loads further pages and appends them to the same
 * JsonArray. isApiWorking, isProgressShowing, pagenumber, dataArraySize and totalCount are shared
 * by both tabs, so only one tab's paging state is live at a time. Tapping a row opens a dashboard
 * keyed by that row's key, and the logout button confirms before calling logoutApi.
 */
package com.talriria.enterprise.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.interfaces.OrgUsersListItemListener
import com.talriria.enterprise.interfaces.PatientListItemListener
import com.talriria.enterprise.recycleradapters.OrgUsersListAdapter
import com.talriria.enterprise.recycleradapters.PatientListAdapter

import retrofit2.Response

/**
 * Acts as the click listener for both adapters, since each adapter is built with this activity as
 * its listener argument.
 */
class PatientListingActivity : BaseActivity(), PatientListItemListener, OrgUsersListItemListener {

    //Triggers
    var isProgressShowing: Boolean = false
    /**
     * Set true when a list or logout request starts and false in every callback and catch. The
     * scroll listener reads it so that a page request does not start while another is pending.
     */
    var isApiWorking: Boolean = false
    /**
     * 0 selects the clients list; any other value selects the org users list. Scroll, search,
     * broadcast and resume all branch on this value.
     */
    var tabPos = 0

    var mLayoutManager: LinearLayoutManager? = null
    /**
     * Row count of whichever array was last loaded. The scroll listener compares it with the last
     * visible position and with totalCount.
     */
    internal var dataArraySize: Int = 0
    /**
     * A page counter rather than a row offset. The first-page calls reset it to 0 and each "more"
     * call increments it before sending it as "offset", so the third request in a row sends "2".
     */
    internal var pagenumber: Int = 0
    /**
     * This is kept as the raw string from "toalusercount" and parsed each time it is compared;
     * "0" until a response carries it.
     */
    internal var totalCount: String = "0"

    //Web-service call
    internal var webmanager: WebManager = WebManager()

    //JsonArray and JsonObject
    var patientListArray = JsonArray()
    /**
     * Grows in place as pages are appended. Row clicks index into it with the adapter position.
     */
    var orgUsersListArray = JsonArray()
    /**
     * Holds only the latest page's rows, between parsing the response and appending them to the
     * main array.
     */
    var dummyArrayClient = JsonArray()
    var dummyArrayOrgUser = JsonArray()
    /**
     * Overwritten with the whole response on every clients request, first page or later.
     */
    var clientsMainObj = JsonObject()
    var orgUserssMainObj = JsonObject()

    //Adapter
    private var patientListAdapter: PatientListAdapter? = null
    /**
     * Both adapters are rebuilt by the first-page calls. The "more" calls use updateList on them,
     * so a first-page success must come before any page append.
     */
    private var orgUsersListAdapter: OrgUsersListAdapter? = null

    //UI's
    var pageTitleText: TextView? = null
    var backImageView: ImageView? = null
    var clientsTabLayoutLabel: TextView? = null
    var orgUsersTabLayoutLabel: TextView? = null
    /**
     * Shared by both tabs; each first-page load swaps in that tab's adapter.
     */
    var patients_recyclerView: RecyclerView? = null
    var searchEditText: EditText? = null
    /**
     * Visible only while a next-page request is pending.
     */
    var loadmore: Button? = null
    var searchIconImg: ImageButton? = null
    var logoutImage: ImageView? = null
    /**
     * Shown in place of the list when a first-page response has no rows or no usable array.
     * searchLayer stays visible either way, so the user can search again.
     */
    var emptyLayer: LinearLayout? = null
    var searchLayer: RelativeLayout? = null
    var settingsImage : ImageView? = null

    //Broadcast receiver
    private var mReceiver: BroadcastReceiver? = null

    /**
     * Binds views, wires every listener and registers the broadcast receiver. The first data load
     * happens in onResume, which runs right after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_listing)

        pageTitleText = findViewById<TextView>(R.id.pageTitleText)
        backImageView = findViewById<ImageView>(R.id.backImageView)
        clientsTabLayoutLabel = findViewById<TextView>(R.id.clientsTabLayoutLabel)
        orgUsersTabLayoutLabel = findViewById<TextView>(R.id.orgUsersTabLayoutLabel)
        patients_recyclerView = findViewById<RecyclerView>(R.id.patients_recyclerView)
        searchEditText = findViewById<EditText>(R.id.searchEditText)
        loadmore = findViewById<Button>(R.id.loadmore)
        searchIconImg = findViewById<ImageButton>(R.id.searchIconImg)
        logoutImage = findViewById<ImageView>(R.id.logoutImage)
        emptyLayer = findViewById<LinearLayout>(R.id.emptyLayer)
        searchLayer = findViewById<RelativeLayout>(R.id.searchLayer)
        settingsImage = findViewById<ImageView>(R.id.settingsImage)

        // The layout manager is kept in a field because the scroll listener asks it for the first
        // and last fully visible positions.
        mLayoutManager = LinearLayoutManager(this@PatientListingActivity)
        this.patients_recyclerView!!.layoutManager = mLayoutManager
        this.patients_recyclerView!!.itemAnimator = DefaultItemAnimator()

        settingsImage!!.setOnClickListener(View.OnClickListener {
            val subIntent = Intent(applicationContext, SettingsActivity::class.java)
            startActivity(subIntent)
        })


        // Checks only when the scroll state changes, not on every pixel. For example, with
        // dataArraySize 20 and totalCount "45", settling with row 19 fully visible loads the next
        // page of the current tab. Once 45 rows are held, the counts match and no further request
        // is made.
        patients_recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // totalCount is parsed here on every state change, which is why the field is kept
                // as a numeric string.
                Log.e("SCROLLER_1", "" + dataArraySize + "--" + Integer.parseInt(totalCount) + "--" + mLayoutManager!!.findFirstCompletelyVisibleItemPosition() + "--" + mLayoutManager!!.findLastCompletelyVisibleItemPosition())
                if (mLayoutManager!!.findFirstCompletelyVisibleItemPosition() == 0) {
                    Log.e("SCROLLER_a", "" + dataArraySize + "--" + Integer.parseInt(totalCount) + "--" + mLayoutManager!!.findFirstCompletelyVisibleItemPosition())
                }
                if (mLayoutManager!!.findLastCompletelyVisibleItemPosition() == dataArraySize - 1) {
                    Log.e("SCROLLER_b", "" + dataArraySize + "--" + Integer.parseInt(totalCount) + "--" + mLayoutManager!!.findLastCompletelyVisibleItemPosition())
                    // Stops paging once the held row count equals the server's total, and skips
                    // paging while any request is still pending.
                    if (dataArraySize != Integer.parseInt(totalCount)) {
                        if (!isApiWorking) {
                            if (tabPos == 0) {
                                getClientsApiMore()
                            } else {
                                getOrgUsersApiMore()
                            }
                        }
                    }
                }
            }
        })

        // Clears the search text before loading so the new tab's first page is requested with an
        // empty "searchterm".
        clientsTabLayoutLabel!!.setOnClickListener(View.OnClickListener {
            tabPos = 0
            searchEditText!!.setText("")
            clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
            orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
            getClientsApi()
        })

        // Same as the clients tab, but sets tabPos to 1 and loads the org users list.
        orgUsersTabLayoutLabel!!.setOnClickListener(View.OnClickListener {
            tabPos = 1
            searchEditText!!.setText("")
            clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
            orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
            getOrgUsersApi()
        })

        // Only the keyboard's search action starts a request. It returns true to consume the
        // event; other actions return false and fall through to default handling.
        this.searchEditText!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, event ->
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                if (tabPos == 0) {
                    getClientsApi()
                } else {
                    getOrgUsersApi()
                }
                return@OnEditorActionListener true
            }
            false
        })

        // Repeats the current tab's first-page search with whatever text is in the field.
        this.searchIconImg!!.setOnClickListener(View.OnClickListener {
            if (tabPos == 0) {
                getClientsApi()
            } else {
                getOrgUsersApi()
            }
        })

        // Logout happens only from the OK button. Cancel does nothing beyond the dialog dismissing
        // itself.
        this.logoutImage!!.setOnClickListener(View.OnClickListener {
            val builder = AlertDialog.Builder(this@PatientListingActivity)
            builder.setMessage("Are you sure you want to logout?")

            builder.setPositiveButton("OK") { dialog, which ->
                logoutApi()
            }

            builder.setNegativeButton("Cancel") { dialog, which ->
            }

            val dialog = builder.create()
            dialog.show()
        })
        this.backImageView!!.setOnClickListener(View.OnClickListener {
            onBackPressed()
        })

        // On any broadcast with the "EnterpriseChatReceiverMain" action, resets the tab highlight
        // to match tabPos and reloads that tab's first page, which also resets paging.
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (tabPos == 0) {
                    clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
                    orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
                    getClientsApi()
                } else {
                    clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
                    orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
                    getOrgUsersApi()
                }
                Log.e("ICM_FirBaseChatP", "chat recieved")
            }
        }
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(mReceiver, IntentFilter("EnterpriseChatReceiverMain"))
    }

    override fun onDestroy() {
        // The receiver registered in onCreate goes with the screen.
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    /**
     * Runs on every return to the screen, so coming back from a dashboard reloads the first page
     * and drops any appended pages.
     */
    override fun onResume() {
        super.onResume()
        // The launching intent's "modulefunction" extra is re-read on every resume. "users"
        // selects tab 0, any other non-null value selects tab 1, and a missing extra keeps the
        // current tabPos. When the extra is present, it re-applies its tab each time, over any tab
        // the user picked since.
        if (intent.extras != null) {
            if (getIntent().getStringExtra("modulefunction") != null) {
                if (getIntent().getStringExtra("modulefunction").equals("users")) {
                    tabPos = 0
                } else {
                    tabPos = 1
                }
            }
        }
        if (tabPos == 0) {
            clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
            orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
            getClientsApi()
        } else {
            clientsTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_unselected)
            orgUsersTabLayoutLabel!!.setBackgroundResource(R.drawable.tab_bottom_selected)
            getOrgUsersApi()
        }
    }

    //Clients API call
    fun getClientsApi() {
        // Requests the first clients page with offset "0", then replaces the list, labels and
        // total from the response. A response without rows shows the empty layer instead.
        try {
            // The flag keeps repeated calls, for example resume followed by a broadcast, from
            // opening a second progress dialog.
            if (!isProgressShowing) {
                isProgressShowing = true
                showProgressDialog("")
            }
            isApiWorking = true
            // Restarts paging, so a later scroll-triggered load asks for offset 1.
            pagenumber = 0

            val params = JsonObject()
            params.addProperty("status", "Active")
            params.addProperty("offset", "0")
            // The trimmed search text is sent as-is; an empty field sends an empty search term.
            params.addProperty("searchterm", "" + searchEditText!!.text.toString().trim())
            Log.e("Clients_in", "" + params)
            webmanager.Sessionrequestforuser(params, "users", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("Clients_S", "" + response)
                    // Clears the pending flag before any UI work, so the scroll listener can page
                    // again once this response is handled.
                    clientsMainObj = response
                    isApiWorking = false
                    // Header, search hint and tab labels come from the server when present;
                    // otherwise the previous text stays.
                    if (response.has("headerlabel")) {
                        pageTitleText!!.text = "" + response.get("headerlabel").asString
                    }
                    if (response.has("searchlabel")) {
                        searchEditText!!.hint = "" + response.get("searchlabel").asString
                    }
                    // Updated only when the key is present, so a response without it keeps the
                    // total from the previous response, which may belong to the other tab.
                    if (response.has("toalusercount")) {
                        totalCount = "" + response.get("toalusercount").asString
                    }
                    // Reads both the "orgusers" and "users" keys inside "tablabel", so both tabs
                    // are relabelled from either list's response.
                    if (response.has("tablabel") && response.get("tablabel") != null) {
                        orgUsersTabLayoutLabel!!.text = "" + response.get("tablabel").asJsonObject.get("orgusers").asString
                        clientsTabLayoutLabel!!.text = "" + response.get("tablabel").asJsonObject.get("users").asString
                    }
                    if (response.has("userList")) {
                        if (response.get("userList").isJsonArray) {
                            // Replaces the array and builds a fresh adapter, so the list scrolls
                            // back to the top and earlier appended pages are dropped.
                            patientListArray = response.get("userList").asJsonArray
                            // Set before the emptiness check, so an empty page leaves
                            // dataArraySize at 0.
                            dataArraySize = patientListArray.size()
                            if (patientListArray != null && patientListArray!!.size() != 0) {
                                patientListAdapter = PatientListAdapter(applicationContext, patientListArray, this@PatientListingActivity)
                                patients_recyclerView!!.adapter = patientListAdapter
                                patients_recyclerView!!.visibility = View.VISIBLE
                                searchLayer!!.visibility = View.VISIBLE
                                emptyLayer!!.visibility = View.GONE
                            } else {
                                patients_recyclerView!!.visibility = View.GONE
                                searchLayer!!.visibility = View.VISIBLE
                                emptyLayer!!.visibility = View.VISIBLE
                            }
                        } else {
                            // "userList" is present but not an array; shown the same as an empty
                            // result.
                            patients_recyclerView!!.visibility = View.GONE
                            searchLayer!!.visibility = View.VISIBLE
                            emptyLayer!!.visibility = View.VISIBLE
                        }
                    } else {
                        patients_recyclerView!!.visibility = View.GONE
                        searchLayer!!.visibility = View.VISIBLE
                        emptyLayer!!.visibility = View.VISIBLE
                    }
                    // The progress dialog is closed only after the views are updated.
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                }

                // On failure the previously shown list stays as it was, and the server's message
                // is shown in a toast.
                override fun responsefailure(failuremessage: String) {
                    Log.e("Clients_F", "" + failuremessage)
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                    showToastFailure("" + failuremessage)
                    isApiWorking = false
                }
            })
        } catch (e: Exception) {
            // A thrown exception while building or sending the request clears the dialog and the
            // pending flag, so later loads are not blocked.
            Log.e("Clients__Exc", "" + e)
            if (isProgressShowing) {
                hideProgressDialog()
                isProgressShowing = false
            }
            isApiWorking = false
        }
    }

    //Clients API call - Pagination
    fun getClientsApiMore() {
        // Loads the next clients page and appends it. There is no progress dialog; the loadmore
        // button is the only visible sign that a request is pending.
        try {
            isApiWorking = true
            // Incremented before sending. For example, after a first page, the first "more" call
            // sends offset "1".
            pagenumber += 1

            loadmore!!.visibility = View.VISIBLE
            val params = JsonObject()
            params.addProperty("status", "Active")
            // Sent as a string, like the first page's "0".
            params.addProperty("offset", "" + pagenumber)
            params.addProperty("searchterm", "" + searchEditText!!.text.toString().trim())
            Log.e("ClientsM_in", "" + params)
            webmanager.Sessionrequestforuser(params, "users", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("ClientsM_S", "" + response)
                    // Each page's response replaces the stored response object, not just the first
                    // page's.
                    clientsMainObj = response
                    isApiWorking = false
                    if (response.has("toalusercount")) {
                        totalCount = "" + response.get("toalusercount").asString
                    }
                    if (response.has("userList")) {
                        if (response.get("userList").isJsonArray) {
                            dummyArrayClient = response.get("userList").asJsonArray
                            // Each element is read with asJsonObject, so every row in "userList"
                            // must be a JSON object.
                            for (i in 0 until dummyArrayClient!!.size()) {
                                patientListArray!!.add(dummyArrayClient!!.get(i).asJsonObject)
                            }
                            // After appending, the count includes all loaded pages, so the scroll
                            // check moves to the new last row.
                            dataArraySize = patientListArray.size()
                            // The same array is passed to the existing adapter, so adapter
                            // positions keep matching patientListArray indexes for row clicks.
                            patientListAdapter!!.updateList(patientListArray)
                        }
                    }
                    // Hidden on success whether or not the response had rows.
                    loadmore!!.visibility = View.GONE
                }

                // pagenumber is not rolled back on failure, so the next attempt asks for the page
                // after the one that failed.
                override fun responsefailure(failuremessage: String) {
                    Log.e("ClientsM_F", "" + failuremessage)
                    showToastFailure("" + failuremessage)
                    isApiWorking = false
                    loadmore!!.visibility = View.GONE
                }
            })
        } catch (e: Exception) {
            // Clears the pending flag so the next scroll can retry, and hides the loadmore button.
            Log.e("ClientsM__Exc", "" + e)
            isApiWorking = false
            loadmore!!.visibility = View.GONE
        }
    }

    //OrgUsers API call
    fun getOrgUsersApi() {
        // Same flow as getClientsApi, but uses the "orgusers" request and reads its rows from the
        // "orguers" key into the org users adapter.
        try {
            if (!isProgressShowing) {
                isProgressShowing = true
                showProgressDialog("")
            }
            isApiWorking = true
            pagenumber = 0

            val params = JsonObject()
            params.addProperty("status", "Active")
            params.addProperty("offset", "0")
            params.addProperty("searchterm", "" + searchEditText!!.text.toString().trim())
            Log.e("OrgUsers_in", "" + params)
            webmanager.Sessionrequestforuser(params, "orgusers", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("OrgUsers_S", "" + response)
                    orgUserssMainObj = response
                    isApiWorking = false
                    if (response.has("headerlabel")) {
                        pageTitleText!!.text = "" + response.get("headerlabel").asString
                    }
                    if (response.has("searchlabel")) {
                        searchEditText!!.hint = "" + response.get("searchlabel").asString
                    }
                    // This total is shared with the clients tab, and the scroll check uses it for
                    // whichever tab is current.
                    if (response.has("toalusercount")) {
                        totalCount = "" + response.get("toalusercount").asString
                    }
                    if (response.has("tablabel") && response.get("tablabel") != null) {
                        orgUsersTabLayoutLabel!!.text = "" + response.get("tablabel").asJsonObject.get("orgusers").asString
                        clientsTabLayoutLabel!!.text = "" + response.get("tablabel").asJsonObject.get("users").asString
                    }
                    // Any response without an "orguers" array shows the empty layer.
                    if (response.has("orguers")) {
                        if (response.get("orguers").isJsonArray) {
                            orgUsersListArray = response.get("orguers").asJsonArray
                            dataArraySize = orgUsersListArray.size()
                            if (orgUsersListArray != null && orgUsersListArray!!.size() != 0) {
                                // A new adapter each first-page load resets the scroll position
                                // and drops earlier pages.
                                orgUsersListAdapter = OrgUsersListAdapter(applicationContext, orgUsersListArray, this@PatientListingActivity)
                                patients_recyclerView!!.adapter = orgUsersListAdapter
                                patients_recyclerView!!.visibility = View.VISIBLE
                                searchLayer!!.visibility = View.VISIBLE
                                emptyLayer!!.visibility = View.GONE
                            } else {
                                patients_recyclerView!!.visibility = View.GONE
                                searchLayer!!.visibility = View.VISIBLE
                                emptyLayer!!.visibility = View.VISIBLE
                            }
                        } else {
                            patients_recyclerView!!.visibility = View.GONE
                            searchLayer!!.visibility = View.VISIBLE
                            emptyLayer!!.visibility = View.VISIBLE
                        }
                    } else {
                        patients_recyclerView!!.visibility = View.GONE
                        searchLayer!!.visibility = View.VISIBLE
                        emptyLayer!!.visibility = View.VISIBLE
                    }
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                }

                // The old list stays on screen; only the dialog, the toast and the pending flag
                // are handled.
                override fun responsefailure(failuremessage: String) {
                    Log.e("OrgUsers_F", "" + failuremessage)
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                    showToastFailure("" + failuremessage)
                    isApiWorking = false
                }
            })
        } catch (e: Exception) {
            // Clears the progress dialog and the pending flag when building or sending the request
            // throws.
            Log.e("OrgUsers__Exc", "" + e)
            if (isProgressShowing) {
                hideProgressDialog()
                isProgressShowing = false
            }
            isApiWorking = false
        }
    }

    //OrgUsers API call - Pagination
    fun getOrgUsersApiMore() {
        // Appends the next org users page with the same counter rules as getClientsApiMore.
        try {
            isApiWorking = true
            pagenumber += 1

            loadmore!!.visibility = View.VISIBLE
            val params = JsonObject()
            params.addProperty("status", "Active")
            params.addProperty("offset", "" + pagenumber)
            params.addProperty("searchterm", "" + searchEditText!!.text.toString().trim())
            Log.e("OrgUsersM_in", "" + params)
            // Uses the same "orgusers" request as the first page; only the "offset" value differs.
            webmanager.Sessionrequestforuser(params, "orgusers", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("OrgUsersM_S", "" + response)
                    orgUserssMainObj = response
                    isApiWorking = false
                    if (response.has("toalusercount")) {
                        totalCount = "" + response.get("toalusercount").asString
                    }
                    if (response.has("orguers")) {
                        if (response.get("orguers").isJsonArray) {
                            dummyArrayOrgUser = response.get("orguers").asJsonArray
                            // Appends each "orguers" element as a JSON object to the live array.
                            for (i in 0 until dummyArrayOrgUser!!.size()) {
                                orgUsersListArray!!.add(dummyArrayOrgUser!!.get(i).asJsonObject)
                            }
                            dataArraySize = orgUsersListArray.size()
                            // Passes the same grown array back to the existing adapter.
                            orgUsersListAdapter!!.updateList(orgUsersListArray)
                        }
                    }
                    loadmore!!.visibility = View.GONE
                }

                // Hides the loadmore button and clears the pending flag; pagenumber stays
                // incremented.
                override fun responsefailure(failuremessage: String) {
                    Log.e("OrgUsersM_F", "" + failuremessage)
                    showToastFailure("" + failuremessage)
                    isApiWorking = false
                    loadmore!!.visibility = View.GONE
                }
            })
        } catch (e: Exception) {
            Log.e("OrgUsersM__Exc", "" + e)
            isApiWorking = false
            loadmore!!.visibility = View.GONE
        }
    }

    /**
     * pos is an index into patientListArray, which holds every appended page, so the row's
     * "userkey" value is passed on to PatientDashboard.
     */
    override fun onPatientListItemClicked(mview: View, pos: Int) {
        var userkey = patientListArray!!.get(pos).asJsonObject.get("userkey").asString
        val subIntent = Intent(applicationContext, PatientDashboard::class.java)
        subIntent.putExtra("userkey", "" + userkey)
        startActivity(subIntent)
    }

    /**
     * Same lookup for org users, reading "org_userkey" and opening OrgUsersDashboard.
     */
    override fun onOrgUsersListItemClicked(mview: View, pos: Int) {
        var org_userkey = orgUsersListArray!!.get(pos).asJsonObject.get("org_userkey").asString
        val subIntent = Intent(applicationContext, OrgUsersDashboard::class.java)
        subIntent.putExtra("org_userkey", "" + org_userkey)
        startActivity(subIntent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Always opens a progress dialog, without checking or setting isProgressShowing, and sends
     * appref.userKey as "userkey".
     */
    fun logoutApi() {
        try {
            showProgressDialog("")
            isApiWorking = true
            val params = JsonObject()
            params.addProperty("userkey", "" + appref.userKey)
            Log.e("Logout_in", "" + params)
            webmanager.Sessionrequestforuser(params, "logout", object : webservicelistener {
                override fun responseSucess(response: JsonObject, responsedata: Response<JsonObject>, sucessmessage: String) {
                    Log.e("Logout_S", "" + response)
                    isApiWorking = false
                    // The login flag is cleared before leaving, so it is already false when
                    // LoginActivity starts.
                    appref.isUserLogin = false
                    hideProgressDialog()
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    // The clear-task flag starts LoginActivity in a fresh task, and finishAffinity
                    // closes this activity together with the ones below it.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finishAffinity()
                }

                // On failure the user stays logged in on this screen and sees the server's
                // message.
                override fun responsefailure(failuremessage: String) {
                    Log.e("Logout_F", "" + failuremessage)
                    hideProgressDialog()
                    showToastFailure("" + failuremessage)
                    isApiWorking = false
                }
            })
        } catch (e: Exception) {
            // A thrown exception only closes the dialog and clears the pending flag; the login
            // flag is left unchanged.
            Log.e("Logout_Exc", "" + e)
            hideProgressDialog()
            isApiWorking = false
        }
    }
}
