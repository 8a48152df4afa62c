/*
 * Shows a patient's module entries as a list loaded from the server. onCreate wires the views and,
 * only when the launching intent carries a "modulefunction" string, calls getModuleDetailsApi.
 * That method posts a small request through WebManager.Sessionrequestforuser, and its success
 * callback fills the page and module titles and either hands the "moduledata" array to
 * PatientsHealthJourneyAdpater or reveals the empty layer. A progress dialog opens before the
 * request and is closed on success, on failure and when an exception is caught. The activity
 * passes itself to the adapter as the item-click listener.
 */
package com.talriria.enterprise.activities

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
import com.talriria.enterprise.interfaces.PatientHealthJourneyListener
import com.talriria.enterprise.recycleradapters.PatientsHealthJourneyAdpater
import retrofit2.Response

class PatientHealthJourney : BaseActivity(), PatientHealthJourneyListener {

    var healthjourney_recyclerView: RecyclerView? = null
    var mLayoutManager: LinearLayoutManager? = null
    var backImageView: ImageView? = null
    var moduleLabelText: TextView? = null
    var pageTitleText: TextView? = null
    var emptyLayer: LinearLayout? = null

    private var patientsHealthAdpater: PatientsHealthJourneyAdpater? = null
    internal var webmanager = WebManager()

    /**
     * Sent to WebManager as the function to call; if the intent lacks this extra it stays empty
     * and no request is made.
     */
    var modulefunction = ""
    /**
     * Replaced by the array from each successful response that carries a "moduledata" array.
     */
    var moduledata = JsonArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_health_journey)

        healthjourney_recyclerView = findViewById<View>(R.id.healthjourney_recyclerView) as RecyclerView
        backImageView = findViewById(R.id.backImageView)
        pageTitleText = findViewById<View>(R.id.pageTitleText) as TextView
        moduleLabelText = findViewById<View>(R.id.moduleLabelText) as TextView
        emptyLayer = findViewById<View>(R.id.emptyLayer) as LinearLayout

        // A plain LinearLayoutManager gives a vertical, single-column list.
        mLayoutManager = LinearLayoutManager(this)
        healthjourney_recyclerView!!.layoutManager = mLayoutManager
        healthjourney_recyclerView!!.itemAnimator = DefaultItemAnimator()

        backImageView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        val extras = intent.extras
        // Both checks guard the request: with no extras bundle or no "modulefunction" key, nothing
        // is loaded and the list and empty layer keep their layout-default visibility.
        if (extras != null && extras.getString("modulefunction") != null) {
            modulefunction = extras.getString("modulefunction")!!
            getModuleDetailsApi()
        }
    }

    fun getModuleDetailsApi() {

        try {
            // Opened first so that every exit path below (success, failure, caught exception) has
            // a dialog to close.
            showProgressDialog("")
            val jsonObject = JsonObject()
            // The request body is {"status":"Active","offset":"0"}, so it always asks for Active
            // entries starting at offset 0, with the offset sent as a string.
            jsonObject.addProperty("status", "Active")
            jsonObject.addProperty("offset", "0")
            Log.e("ModDet_in", "" + jsonObject)
            webmanager.Sessionrequestforuser(jsonObject, modulefunction,
                object : webservicelistener {
                    override fun responseSucess(resultObj: JsonObject, response: Response<JsonObject>, message: String) {
                        Log.e("ModDet_S", "" + resultObj)
                        // Titles are only overwritten when the key is present; otherwise the
                        // layout's own text stays.
                        if(resultObj.has("headerlabel")) {
                            pageTitleText!!.text = "" + resultObj.get("headerlabel").asString
                        }
                        if(resultObj.has("modulelabel")) {
                            moduleLabelText!!.text = "" + resultObj.get("modulelabel").asString
                        }
                        // A missing key or a value that is not an array is handled like an empty
                        // list.
                        if(resultObj.has("moduledata") && resultObj.get("moduledata").isJsonArray) {
                            moduledata = resultObj.get("moduledata").asJsonArray
                            if (moduledata != null && moduledata.size() != 0) {
                                // A new adapter is built on each response, and this activity is
                                // passed in so item clicks come back through
                                // PatientHealthJourneyListener.
                                patientsHealthAdpater =
                                    PatientsHealthJourneyAdpater(applicationContext, moduledata, this@PatientHealthJourney)
                                healthjourney_recyclerView!!.adapter = patientsHealthAdpater
                                healthjourney_recyclerView!!.visibility = View.VISIBLE
                                emptyLayer!!.visibility = View.GONE
                            } else {
                                healthjourney_recyclerView!!.visibility = View.GONE
                                emptyLayer!!.visibility = View.VISIBLE
                            }
                        } else {
                            healthjourney_recyclerView!!.visibility = View.GONE
                            emptyLayer!!.visibility = View.VISIBLE
                        }
                        // Closed only after the views are updated.
                        hideProgressDialog()
                    }

                    override fun responsefailure(message: String) {
                        Log.e("ModDet_F", "" + message)
                        hideProgressDialog()
                        // The server or network message is shown to the user as is.
                        showToastFailure(message)
                    }
                }
            )
        } catch (e: Exception) {
            // Logs the exception and closes the dialog so it does not stay on screen.
            Log.e("ModDet__Exc", "" + e)
            hideProgressDialog()
        }

    }

    override fun onPatientHealthJourneyListItemClicked(mview: View, pos: Int) {
    }


}
