/*
 * Shows a JSON array of file and folder records as RecyclerView rows, one row per element. On each
 * bind the adapter reads flag fields that hold the string "1" to pick the name, icon, lock state,
 * settings button, file count and creator line. The creator picture loads through the
 * application's shared ImageLoader. Taps on the row, the lock and the settings button go to the
 * FileSubListListener with the bound position. updateArrayList swaps in new data and redraws every
 * row.
 */
package com.talriria.enterprise.recycleradapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.FileSubListListener
import com.talriria.enterprise.utils.Constants
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

class FileCabinetDetailsListAdapter (private val context : Context, private val marraylist : JsonArray, private val listCount : Int,  internal var listeners : FileSubListListener): RecyclerView.Adapter<FileCabinetDetailsListAdapter.ChildViewHolder>()
{
    /**
     * Backing array for both getItemCount and onBindViewHolder. It starts empty, init sets it to
     * the constructor array, and updateArrayList replaces it.
     */
    var arraylist : JsonArray = JsonArray()

    init {
        arraylist = marraylist
    }

    inner class ChildViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var maincontainer : RelativeLayout? = view.findViewById(R.id.maincontainer)
        var middleUserLayer : LinearLayout? = view.findViewById(R.id.middleUserLayer)
        var userImage : ImageView? = view.findViewById(R.id.userImage)
        var userLabel : TextView? = view.findViewById(R.id.userLabel)
        var fileFolderLeftIcon : ImageView? = view.findViewById(R.id.fileFolderLeftIcon)
        var fileNameText : TextView? = view.findViewById(R.id.fileNameText)
        var fileCount : TextView? = view.findViewById(R.id.fileCount)
        var lockButton : Button? = view.findViewById(R.id.lockButton)
        var settingsButton : Button? = view.findViewById(R.id.settingsButton)
    }

    fun updateArrayList(marraylist: JsonArray){
        this.arraylist = marraylist
        // No diff is computed, so every row is rebound; without this call the list keeps the old
        // rows and the old item count.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
        val child = LayoutInflater.from(parent.context).inflate(R.layout.filecabinet_results_recycle, parent, false)
        return ChildViewHolder(child)
    }

    /**
     * Each view's text or visibility is set in both branches because holders are recycled, so
     * nothing from the previously bound item carries over.
     */
    override fun onBindViewHolder(holder: ChildViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // asJsonObject throws if the element at this position is not a JSON object.
        val dataObj = arraylist.get(position).asJsonObject


        // Only the exact string "1" marks a folder. A missing field or any other value, such as
        // "0", treats the record as a file and reads "filename" instead.
        if (Constants.isValidJsonStringData(dataObj, "is_folder") && dataObj.get("is_folder").asString == "1") {
            holder.fileNameText!!.text = dataObj.get("foldername").asString
            holder.fileFolderLeftIcon!!.setBackgroundResource(R.drawable.file_folder_blue)
        } else {
            holder.fileNameText!!.text = dataObj.get("filename").asString
            holder.fileFolderLeftIcon!!.setBackgroundResource(R.drawable.ic_file_icon)
        }

        if(Constants.isValidJsonStringData(dataObj, "show_lock") && dataObj.get("show_lock").asString == "1"){
            holder.lockButton!!.visibility = View.VISIBLE

            // cabinet_isprivate matters only when show_lock is "1". For example, show_lock "1"
            // with cabinet_isprivate "0" shows a visible unlocked icon.
            if(Constants.isValidJsonStringData(dataObj, "cabinet_isprivate") && dataObj.get("cabinet_isprivate").asString == "1"){
                holder.lockButton!!.setBackgroundResource(R.drawable.file_lock)
            }else{
                holder.lockButton!!.setBackgroundResource(R.drawable.file_unlock)
            }
        }else{
            holder.lockButton!!.visibility = View.GONE
        }

        if(Constants.isValidJsonStringData(dataObj, "show_settings_menu") && dataObj.get("show_settings_menu").asString == "1"){
            holder.settingsButton!!.visibility = View.VISIBLE
        }else{
            holder.settingsButton!!.visibility = View.GONE
        }

        if(Constants.isValidJsonStringData(dataObj, "show_file_count") && dataObj.get("show_file_count").asString == "1"){
            // file_count is read without its own validity check, so this relies on show_file_count
            // being "1" only when file_count is present.
            holder.fileCount!!.text = dataObj.get("file_count").asString
            holder.fileCount!!.visibility = View.VISIBLE
        }else{
            holder.fileCount!!.visibility = View.GONE
        }

        // The creator layer appears only for a non-empty name. The picture is handled separately
        // below, so a name without an image URL still shows the label with the image hidden.
        if(Constants.isValidJsonStringData(dataObj, "created_by_name") && dataObj.get("created_by_name").asString.length > 0) {
            holder.userLabel!!.text = dataObj.get("created_by_name").asString
            holder.middleUserLayer!!.visibility = View.VISIBLE

            if (Constants.isValidJsonStringData(dataObj, "created_by_image") && dataObj.get("created_by_image").asString.length > 0) {
                // Loading is asynchronous and uses the application's profile picture display
                // options.
                imageloading(dataObj.get("created_by_image").asString, holder.userImage!!, PeltaRaXApplication.imageLoader)
                holder.userImage!!.visibility = View.VISIBLE
            } else {
                holder.userImage!!.visibility = View.GONE
            }
        }else{
            holder.middleUserLayer!!.visibility = View.GONE
        }

        // The lambda captures the position at bind time. After updateArrayList every row is
        // rebound, so the captured positions match the new array.
        holder.maincontainer!!.setOnClickListener {
            listeners.onFileListItemClicked(it, position)
        }

        holder.lockButton!!.setOnClickListener {
            listeners.onFilePrivacyClicked(it, position)
        }

        holder.settingsButton!!.setOnClickListener {
            listeners.onFileSettingsClicked(it, position)
        }
    }

    override fun getItemCount() = arraylist.size()

    /**
     * Every loading and progress callback is empty, so a failed or cancelled load shows only what
     * the display options themselves define.
     */
    fun imageloading(imageurl:String, imageview:ImageView, imageloader: ImageLoader){
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {}
            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {}
            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {}
            override fun onLoadingCancelled(imageUri: String, view: View?) {}
        }, ImageLoadingProgressListener { _, _, _, _ ->

        })
    }


}
