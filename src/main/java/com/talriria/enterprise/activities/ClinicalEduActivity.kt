/*
 * Lists clinical education items fetched with the "contents" session request, and opens a tapped
 * item's view link in PatientModuleDetailsWeb. onResume starts the fetch each time the screen
 * comes to the foreground. On success the callback sets the title from "mainlabel", replaces
 * contentsArray and builds a new adapter, or shows the empty layer when there are no items. The
 * click callback reads that same contentsArray, so a list position maps to an element of the array
 * the adapter was built from. isProgressShowing keeps the progress dialog's show and hide calls
 * paired across success, failure and thrown exceptions.
 */
package com.talriria.enterprise.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.apiservices.WebManager
import com.talriria.enterprise.apiservices.webservicelistener
import com.talriria.enterprise.base.BaseActivity
import com.talriria.enterprise.interfaces.ClinicalEduListItemListener
import com.talriria.enterprise.recycleradapters.ClinicalEduListAdapter
import retrofit2.Response

class ClinicalEduActivity : BaseActivity(), ClinicalEduListItemListener {
    var backImageView: ImageView? = null
    var pageTitleText: TextView? = null
    var contents_recyclerView: RecyclerView? = null
    var emptyLayer: LinearLayout? = null
    var mLayoutManager: LinearLayoutManager? = null

    internal var webmanager = WebManager()
    /**
     * Set true when a request starts; set false again on success, on failure, or when an exception
     * is caught.
     */
    var isApiWorking: Boolean = false
    /**
     * Makes sure only one progress dialog is shown per pending request and that it is hidden only
     * once. A second call while the dialog is up does not show another one.
     */
    var isProgressShowing: Boolean = false
    /**
     * Replaced only by a successful response whose "contents" is an array; any other response
     * leaves the previous items here.
     */
    var contentsArray = JsonArray()
    private var clinicalEduListAdapter: ClinicalEduListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clinical_edu)

        backImageView = findViewById(R.id.backImageView) as ImageView
        pageTitleText = findViewById(R.id.pageTitleText) as TextView
        contents_recyclerView = findViewById(R.id.contents_recyclerView) as RecyclerView
        emptyLayer = findViewById(R.id.emptyLayer) as LinearLayout
        mLayoutManager = LinearLayoutManager(this)
        contents_recyclerView!!.layoutManager = mLayoutManager
        contents_recyclerView!!.itemAnimator = DefaultItemAnimator()

        backImageView!!.setOnClickListener { view -> onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so coming back from the
        // detail screen fetches the list again.
        getClinicalEduApi()
    }

    fun getClinicalEduApi() {
        try {
            if (!isProgressShowing) {
                isProgressShowing = true
                showProgressDialog("")
            }
            isApiWorking = true

            val reqParam = JsonObject()
            Log.e("contents_in", "" + reqParam)
            webmanager.Sessionrequestforuser(reqParam, "contents", object : webservicelistener {
                override fun responseSucess(
                    response: JsonObject,
                    responsedata: Response<JsonObject>,
                    sucessmessage: String
                ) {
                    Log.e("contents_S", "" + response)
                    isApiWorking = false

                    if (response.has("mainlabel")) {
                        if (response.get("mainlabel") != null) {
                            // The title set here is later passed to the detail screen as its
                            // header label.
                            pageTitleText!!.text = response.get("mainlabel").asString
                        }
                    }

                    if (response.has("contents") && response.get("contents").isJsonArray) {
                        contentsArray = response.get("contents").asJsonArray

                        // A new adapter is built on each successful load, so the list always shows
                        // the latest array. An empty array shows emptyLayer instead of an empty
                        // list.
                        if (contentsArray != null && contentsArray!!.size() != 0) {
                            clinicalEduListAdapter = ClinicalEduListAdapter(
                                applicationContext, contentsArray,
                                this@ClinicalEduActivity
                            )
                            contents_recyclerView!!.adapter = clinicalEduListAdapter
                            contents_recyclerView!!.visibility = View.VISIBLE
                            emptyLayer!!.visibility = View.GONE
                        } else {
                            contents_recyclerView!!.visibility = View.GONE
                            emptyLayer!!.visibility = View.VISIBLE
                        }
                    } else {
                        // A missing or non-array "contents" is treated the same as an empty list.
                        contents_recyclerView!!.visibility = View.GONE
                        emptyLayer!!.visibility = View.VISIBLE
                    }

                    // The dialog is hidden only if this screen showed it, which keeps the show and
                    // hide calls paired.
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                }

                override fun responsefailure(failuremessage: String) {
                    Log.e("contents_F", "" + failuremessage)
                    if (isProgressShowing) {
                        hideProgressDialog()
                        isProgressShowing = false
                    }
                    showToastFailure(failuremessage)
                    isApiWorking = false
                }
            })
        } catch (e: Exception) {
            // Covers exceptions thrown while the request is built or sent. State is reset and the
            // dialog is hidden, but unlike responsefailure no toast is shown.
            Log.e("contents__Exc", "" + e)
            if (isProgressShowing) {
                hideProgressDialog()
                isProgressShowing = false
            }
            isApiWorking = false
        }

    }

    override fun onModuleListItemClicked(mview: View, pos: Int) {
        // pos indexes the array from the latest successful load, which is the array the adapter
        // was given.
        val obj = contentsArray!!.get(pos).asJsonObject
        var viewLink = ""
        if (obj.has("viewlink")) {
            if (obj.get("viewlink") != null) {
                viewLink = obj.get("viewlink").asString
                // An empty "viewlink" makes the tap do nothing.
                if (viewLink!!.length > 0) {
                    val headerLabel = pageTitleText!!.text.toString()

                    // The detail screen receives the link and the current page title under the
                    // extras "viewlink" and "headerLabel".
                    val instantCarepage = Intent(applicationContext, PatientModuleDetailsWeb::class.java)
                    instantCarepage.putExtra("viewlink", viewLink)
                    instantCarepage.putExtra("headerLabel", headerLabel)
                    startActivity(instantCarepage)
                }
            }
        }
    }
}
