/*
 * Shows a JsonArray of clinical education items as RecyclerView rows inflated from
 * clinical_edu_item. onCreateViewHolder inflates a row, and ClinicalEduViewHolder looks up its
 * views. onBindViewHolder reads the JSON object at the row's position and fills in the title,
 * date, content image and brand. Images go through the shared ImageLoader held by
 * PeltaRaXApplication. A tap on a row's container is passed to the ClinicalEduListItemListener
 * with the tapped view and the row position. The data lives in arraylist and is replaced through
 * updateList, which redraws every row.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.ClinicalEduListItemListener
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

class ClinicalEduListAdapter(context: Context, marraylist: JsonArray, listeners: ClinicalEduListItemListener) : RecyclerView.Adapter<ClinicalEduListAdapter.ClinicalEduViewHolder>() {
    private val context: Context
    internal var listeners: ClinicalEduListItemListener
    /**
     * Rows are read from this array by index, and getItemCount reports its size. Assigning it
     * directly instead of through updateList does not tell the RecyclerView to redraw.
     */
    var arraylist: JsonArray

    init {
        this.context = context
        this.listeners = listeners
        this.arraylist = marraylist
    }

    /**
     * Swaps in the new array and has every row rebound, because notifyDataSetChanged carries no
     * finer change information. An empty array leaves zero rows.
     */
    fun updateList(marraylist: JsonArray) {
        this.arraylist = marraylist
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClinicalEduViewHolder {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself, while the
        // parent still supplies the layout params.
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clinical_edu_item, parent, false)
        return ClinicalEduViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClinicalEduViewHolder, position: Int) {
        // Each element must be a JSON object, and title and contentdate must be present as
        // strings. Gson's get returns null for a missing key, and asString on that result then
        // throws.
        val jsonobj = arraylist[position].asJsonObject
        // A missing or empty path shows the layout's placeholder, not an image of the row this
        // holder showed before.
        if (jsonobj.has("imagepath") && jsonobj.get("imagepath").asString.length > 0) {
            imageLoadingWithOptions(jsonobj.get("imagepath").asString, holder.contentImage!!, PeltaRaXApplication.no_bg, PeltaRaXApplication.imageLoader)
        } else {
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.contentImage!!)
            holder.contentImage!!.setImageResource(R.drawable.grey_bg)
        }
        holder.titleTextvIew!!.setText(jsonobj.get("title").asString)
        holder.dateText!!.setText(jsonobj.get("contentdate").asString)

        // Brand may be missing or JSON null; when present it must hold a "name". A row without a
        // brand or logo clears the brand views, since updateList can rebind a holder with another
        // item.
        if (jsonobj.has("brand") && jsonobj.get("brand") != null && !jsonobj.get("brand").isJsonNull) {
            // A present brand must be an object with a name string. Its image key is optional and
            // falls back to the grey placeholder.
            val brandobj = jsonobj.get("brand").asJsonObject
            holder.brandText!!.setText(brandobj.get("name").asString)
            if (brandobj.has("image") && brandobj.get("image").asString.length > 0) {
                imageLoadingWithOptions(brandobj.get("image").asString, holder.brandLogoImage!!, PeltaRaXApplication.no_bg, PeltaRaXApplication.imageLoader)
            } else {
                PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.brandLogoImage!!)
                holder.brandLogoImage!!.setImageResource(R.drawable.grey_bg)
            }
        } else {
            holder.brandText!!.text = ""
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.brandLogoImage!!)
            holder.brandLogoImage!!.setImageResource(R.drawable.grey_bg)
        }
        // A new listener is set on each bind. It reports the position captured when the row was
        // bound, not one looked up at click time.
        holder.maincontainer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listeners.onModuleListItemClicked(v, position)
            }
        })
    }

    override fun getItemCount(): Int {
        return arraylist.size()
    }


    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        // Loads with the application's profile_pic_options. All loading and progress callbacks are
        // empty, so display depends on those options alone and failures are not reported.
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options,
                object : ImageLoadingListener {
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

    /**
     * Works like imageloading but takes caller-chosen options. onBindViewHolder passes no_bg for
     * both content and brand images, and here too the empty callbacks mean a failed load goes
     * unreported.
     */
    fun imageLoadingWithOptions(imageurl: String, imageview: ImageView, options: DisplayImageOptions, imageloader: ImageLoader) {
        imageloader.displayImage(imageurl, imageview, options,
                object : ImageLoadingListener {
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

    // Each row gets its own view type, so holders are never shared between positions.
    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder never reads viewType, so every type still inflates the same layout.
        return position
    }

    inner class ClinicalEduViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder. If the layout lacks one of these ids, the field
         * stays null and the matching !! in onBindViewHolder throws.
         */
        var maincontainer: LinearLayout? = view.findViewById<View>(R.id.maincontainer) as LinearLayout?
        var contentImage: ImageView? = view.findViewById<View>(R.id.contentImage) as ImageView?
        var titleTextvIew: TextView? = view.findViewById<View>(R.id.titleTextvIew) as TextView?
        var dateText: TextView? = view.findViewById<View>(R.id.dateText) as TextView?
        var brandLogoImage: ImageView? = view.findViewById<View>(R.id.brandLogoImage) as ImageView?
        var brandText: TextView? = view.findViewById<View>(R.id.brandText) as TextView?
    }
}
