/*
 * Shows a list of dashboard modules from a Gson JsonArray, one row per element, each inflated from
 * patient_modules_list_item. onBindViewHolder reads the element at the row's position as a JSON
 * object and puts its usermodule string in the label. When an iconurl is given, it hands the URL
 * to imageloading, which asks the application's shared ImageLoader to fill the icon view. Taps on
 * a row's container go to the listener with that row's position.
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
import com.talriria.enterprise.interfaces.PatientDashModulesListItemListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

/**
 * arraylist is kept by reference and read on every count and bind, so changes to it appear only
 * after RecyclerView is told through its notify calls.
 */
class PatientsDashboardModulesAdpater(private val context: Context, private val arraylist: JsonArray, internal var listeners: PatientDashModulesListItemListener) : RecyclerView.Adapter<PatientsDashboardModulesAdpater.PatientsDashboardModulesViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientsDashboardModulesAdpater.PatientsDashboardModulesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.patient_modules_list_item, parent, false)
        return PatientsDashboardModulesViewHolder(view)
    }

    override fun onBindViewHolder(holder: PatientsDashboardModulesViewHolder, position: Int) {
        // Each element must be a JSON object with a string usermodule; asJsonObject or asString
        // throws otherwise.
        var jsonObject = arraylist[position].asJsonObject
        holder.moduleLabelText!!.text = jsonObject.get("usermodule").asString

        // A missing or zero-length iconurl starts no load and leaves the icon view as it is.
        if(jsonObject.has("iconurl") && jsonObject.get("iconurl").asString.length>0) {
            imageloading(jsonObject.get("iconurl").asString,holder.moduleIconImage!!,PeltaRaXApplication.imageLoader)
        }
        // A new listener is set on every bind and captures this bind's position, so a row bound at
        // position 3 reports 3 along with the tapped container view.
        holder.maincontainer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listeners.onPatientDashModuleListItemClicked(view,position)
            }
        })

    }


    override fun getItemCount(): Int {
        return arraylist.size()
    }

    inner class PatientsDashboardModulesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder, and binding uses them with !!, so the layout
         * must define all three ids.
         */
        var maincontainer: RelativeLayout? = view.findViewById(R.id.maincontainer)
        var moduleLabelText: TextView? = view.findViewById(R.id.moduleLabelText)
        var moduleIconImage: ImageView? = view.findViewById(R.id.moduleIconImage)

    }

    /**
     * Starts an asynchronous load of imageurl into imageview with the application-wide display
     * options; every loading and progress callback here is empty, so this adapter does not react
     * to the load's outcome.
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

}
