/*
 * Shows health journey entries from a Gson JsonArray, one row per element, each inflated from
 * patient_healthjourney_list_item. onBindViewHolder reads the element at the row's position as a
 * JSON object. It copies the title and moduledate strings into their text views and shows the
 * description view only when the description has text.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.PatientHealthJourneyListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

/**
 * arraylist is kept by reference and read on every count and bind, so changes to it appear only
 * after RecyclerView is told through its notify calls.
 */
class PatientsHealthJourneyAdpater(private val context: Context, private val arraylist: JsonArray, internal var listeners: PatientHealthJourneyListener) : RecyclerView.Adapter<PatientsHealthJourneyAdpater.PatientsHealthJourneyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientsHealthJourneyAdpater.PatientsHealthJourneyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.patient_healthjourney_list_item, parent, false)
        return PatientsHealthJourneyViewHolder(view)
    }

    override fun onBindViewHolder(holder: PatientsHealthJourneyViewHolder, position: Int) {
        // Each element must be a JSON object with string title, description and moduledate;
        // asJsonObject or asString throws otherwise.
        var jsonObject = arraylist[position].asJsonObject
        holder.titleText!!.text = jsonObject.get("title").asString
        // Both branches set visibility so a rebound holder never keeps the state from its last
        // bind. A description of "Follow-up" makes the view visible, while a zero-length one sets
        // GONE, so the row takes no space for it.
        if(jsonObject.get("description").asString.length>0){
            holder.descriptionText!!.text = jsonObject.get("description").asString
            holder.descriptionText!!.visibility = View.VISIBLE
        }else{
            holder.descriptionText!!.visibility = View.GONE
        }
        holder.moduledateText!!.text = jsonObject.get("moduledate").asString
    }


    override fun getItemCount(): Int {
        return arraylist.size()
    }

    inner class PatientsHealthJourneyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var maincontainer: RelativeLayout? = view.findViewById(R.id.maincontainer)
        var titleText: TextView? = view.findViewById(R.id.titleText)
        var descriptionText: TextView? = view.findViewById(R.id.descriptionText)
        /**
         * The views are looked up once per holder, and binding uses them with !!, so the layout
         * must define these ids.
         */
        var moduledateText: TextView? = view.findViewById(R.id.moduledateText)

    }
    /**
     * Starts an asynchronous load of imageurl into imageview with the application-wide display
     * options; every loading and progress callback here is empty, so nothing reacts to the load's
     * outcome.
     */
    fun imageloading(imageurl: String, imageview: android.widget.ImageView, imageloader: ImageLoader) {
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {
            }

            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
            }

            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {

            }

            override fun onLoadingCancelled(imageUri: String, view: View?) {
            }
        }, object : ImageLoadingProgressListener {
            override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {
            }

        })
    }

    // Every position gets its own view type, so rows are never recycled into other positions
    override fun getItemViewType(position: Int): Int {

        return position
    }

    fun updateChatFeeds(arraylist: JsonArray){

    }

}
