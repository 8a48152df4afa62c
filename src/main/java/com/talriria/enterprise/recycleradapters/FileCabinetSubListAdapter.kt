/*
 * Binds a JSON array of file and folder records to the rows of a RecyclerView, one row per array
 * element, for a single parent section identified by parentPosition. Each row's icon, name, lock
 * and settings buttons, file count and creator line are driven by string flags in the record,
 * where only the value "1" switches a feature on. Taps on the row, the lock button or the settings
 * button are passed to the listener together with the row index and the parent index.
 * updateSearchList replaces the array and redraws every row, so later binds and the item count
 * read the new data.
 */
package com.talriria.enterprise.recycleradapters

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
import com.talriria.enterprise.interfaces.FileMainChildListListener
import com.talriria.enterprise.utils.Constants
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

/**
 * Adapter that contains list item of child section(files list)
 *
 */
class FileCabinetSubListAdapter(context: Context, private val marraylist: JsonArray, private val listCount: Int, private val parentPosition: Int, internal var listeners: FileMainChildListListener) : RecyclerView.Adapter<FileCabinetSubListAdapter.ChildViewHolder>() {
    private val context: Context
    /**
     * Single source of rows for both onBindViewHolder and getItemCount; updateSearchList reassigns
     * it, so positions always refer to whichever array was set last.
     */
    var arraylist: JsonArray = JsonArray()
    /**
     * Passed unchanged into every listener callback so the receiver can tell which parent section
     * a tapped child belongs to.
     */
    var parentposition: Int = 0

    init {
        this.context = context
        arraylist = marraylist
        parentposition = parentPosition
    }

    /**
     * Swaps the backing array and redraws every row; the row count follows the new array.
     */
    fun updateSearchList(marraylist: JsonArray) {
        arraylist = marraylist
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileCabinetSubListAdapter.ChildViewHolder {
        // Inflating against parent with attachToRoot false lets the row take the parent's layout
        // params while leaving RecyclerView to attach the view itself.
        return ChildViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.filecabinet_main_child_recycle, parent, false))
    }

    override fun onBindViewHolder(holder: FileCabinetSubListAdapter.ChildViewHolder, position: Int) {
        // Each element must be a JSON object, since asJsonObject throws for any other element
        // type.
        val dataObj = arraylist[position].asJsonObject
        // A row counts as a folder only when is_folder is the string "1"; a missing field or a
        // value such as "0" falls through to the file branch, which reads "filename" instead of
        // "foldername".
        if (Constants.isValidJsonStringData(dataObj, "is_folder") && dataObj["is_folder"].asString == "1") {
            holder.fileFolderName!!.text = dataObj["foldername"].asString
            holder.fileFolderLeftIcon!!.setBackgroundResource(R.drawable.file_folder_blue)
        } else {
            holder.fileFolderName!!.text = dataObj["filename"].asString
            holder.fileFolderLeftIcon!!.setBackgroundResource(R.drawable.ic_file_icon)
        }
        // for displaying lock buttons check permissions
        if (Constants.isValidJsonStringData(dataObj, "show_lock")) {
            // The lock icon shows the locked image only when cabinet_isprivate is "1"; a missing
            // value or any other value shows the unlocked image.
            if (dataObj["show_lock"]!!.asString!! == "1") {
                holder.lockButton!!.visibility = View.VISIBLE
                if (Constants.isValidJsonStringData(dataObj, "cabinet_isprivate")) {
                    if (dataObj["cabinet_isprivate"]!!.asString == "1") {
                        holder.lockButton!!.setBackgroundResource(R.drawable.file_lock)
                    } else {
                        holder.lockButton!!.setBackgroundResource(R.drawable.file_unlock)
                    }
                } else {
                    holder.lockButton!!.setBackgroundResource(R.drawable.file_unlock)
                }
            } else {
                // Every branch sets visibility explicitly because holders are reused: a row last
                // bound with the lock showing would otherwise keep it visible for a record without
                // show_lock.
                holder.lockButton!!.visibility = View.GONE
            }
        } else {
            holder.lockButton!!.visibility = View.GONE
        }
        // for displaying setting buttons check permissions
        if (Constants.isValidJsonStringData(dataObj, "show_settings_menu")) {
            if (dataObj["show_settings_menu"]!!.asString!! == "1") {
                holder.settingsButton!!.visibility = View.VISIBLE
            } else {
                holder.settingsButton!!.visibility = View.GONE
            }
        } else {
            holder.settingsButton!!.visibility = View.GONE
        }
        // for displaying count of files
        if (Constants.isValidJsonStringData(dataObj, "show_file_count")) {
            if (dataObj["show_file_count"].asString == "1") {
                // The count text is only rewritten when it is shown, so a hidden count may still
                // hold a reused row's old value, which is harmless while it is GONE.
                holder.fileCount!!.text = dataObj["file_count"].asString
                holder.fileCount!!.visibility = View.VISIBLE
            } else {
                holder.fileCount!!.visibility = View.GONE
            }
        } else {
            holder.fileCount!!.visibility = View.GONE
        }
        // for displayin user bottom label name and image
        if (Constants.isValidJsonStringData(dataObj, "created_by_name")) {
            // The creator line appears only for a non-empty name; an empty string hides the whole
            // layer, including the avatar, whatever its own visibility.
            if (dataObj["created_by_name"].asString.length > 0) {
                holder.userLabel!!.text = dataObj["created_by_name"].asString
                holder.middleUserLayer!!.visibility = View.VISIBLE
                if (Constants.isValidJsonStringData(dataObj, "created_by_image")) {
                    if (dataObj["created_by_image"].asString.length > 0) {
                        // Loading runs through the shared application loader with the profile
                        // picture options, so the avatar may appear after the row is already on
                        // screen.
                        imageloading(dataObj["created_by_image"].asString, holder.userImage!!, PeltaRaXApplication.imageLoader)
                        holder.userImage!!.visibility = View.VISIBLE
                    } else {
                        holder.userImage!!.visibility = View.GONE
                    }
                } else {
                    holder.userImage!!.visibility = View.GONE
                }
            } else {
                holder.middleUserLayer!!.visibility = View.GONE
            }
        } else {
            holder.middleUserLayer!!.visibility = View.GONE
        }
        //child item on click listener, notifies the listener
        holder.maincontainer!!.setOnClickListener {
            // The lambda captures the position from this bind call, so the listener receives the
            // index the row had when it was last bound, not its current adapter position.
            listeners.onChildFileListItemClicked(it,position,parentposition)
        }
        //child item lock item on click listener, notifies the listener
        holder.lockButton!!.setOnClickListener {
            listeners.onChildFilePrivacyClicked(it,position,parentposition)
        }
        //child item setting item on click listener, notifies the listener
        holder.settingsButton!!.setOnClickListener {
            listeners.onChildFileSettingsClicked(it,position,parentposition)

        }
    }

    /**
     * The size of the current array: the one given at construction or to updateSearchList.
     */
    override fun getItemCount(): Int {
        return arraylist.size()
    }

    /**
     * Looks up the row's views once per inflated layout so later binds reuse them; the fields are
     * nullable, and the !! uses during binding throw if the layout lacks one of these ids.
     */
    inner class ChildViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var maincontainer: RelativeLayout? = null
        var middleUserLayer: LinearLayout? = null
        var userImage: ImageView? = null
        var userLabel: TextView? = null
        var fileFolderLeftIcon: ImageView? = null
        var fileFolderName: TextView? = null
        var fileCount: TextView? = null
        var lockButton: Button? = null
        var settingsButton: Button? = null

        init {
            maincontainer = view.findViewById(R.id.maincontainer) as RelativeLayout?
            middleUserLayer = view.findViewById(R.id.middleUserLayer) as LinearLayout?
            userImage = view.findViewById(R.id.userImage) as ImageView?
            userLabel = view.findViewById(R.id.userLabel) as TextView?
            fileFolderLeftIcon = view.findViewById(R.id.fileFolderLeftIcon) as ImageView?
            fileFolderName = view.findViewById(R.id.fileFolderName) as TextView?
            fileCount = view.findViewById(R.id.fileCount) as TextView?
            lockButton = view.findViewById(R.id.lockButton) as Button?
            settingsButton = view.findViewById(R.id.settingsButton) as Button?

        }

    }

    /**
     * this function loads into image to the specified view
     *
     * @param imageurl image url
     * @param imageview target image view
     * @param imageloader image loader instance
     */
    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        // All four loading callbacks and the progress listener are empty, so the loader alone
        // places the bitmap into imageview and failures leave whatever the display options
        // provide.
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {

            }

            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {

            }

            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
            }

            override fun onLoadingCancelled(imageUri: String, view: View?) {

            }
        }, ImageLoadingProgressListener { _, _, _, _ -> })

    }

}
