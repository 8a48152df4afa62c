/*
 * Binds a Gson JsonArray of dashboard modules to RecyclerView rows. Each element is read as an
 * object whose label, count and icon fields fill one inflated row. Icons load asynchronously
 * through the application's shared image loader. The adapter keeps a single array reference, which
 * updateList swaps before rebinding everything. Row taps go to the listener with the bound
 * position.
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
import com.talriria.enterprise.interfaces.DashboardListItemListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

class DashboardListAdapter(private val context: Context, marraylist: JsonArray, internal var listeners: DashboardListItemListener) : RecyclerView.Adapter<DashboardListAdapter.DashboardViewHolder>() {

    /**
     * Starts empty, but init replaces it with the constructor's array at once. The adapter holds
     * that same object, so changes made to it elsewhere appear on the next bind.
     */
    var arraylist = JsonArray()

    init {
        this.arraylist = marraylist
    }

    fun updateList(marraylist: JsonArray) {
        this.arraylist = marraylist
        // No per-item change information is computed, so every visible row is rebound against the
        // new array.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_item, parent, false)
        return DashboardViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DashboardViewHolder, position: Int) {
        // Each element must be a JSON object with mainlabel, sublabel, count and countlabel. A
        // missing key makes get return null, and the asString call then throws.
        val jsonObject = arraylist.get(position).asJsonObject
        holder.moduleMainText!!.text = jsonObject.get("mainlabel").asString
        holder.moduleSubText!!.text = jsonObject.get("sublabel").asString
        // count may be a JSON number, since asString turns a number primitive into its text; for
        // example, 5 is shown as "5".
        holder.moduleRightText!!.text = jsonObject.get("count").asString
        holder.moduleRightBottomText!!.text = jsonObject.get("countlabel").asString

        // A row with no icon, or an empty one, shows the layout's placeholder, so a holder rebound
        // after updateList never keeps the previous list's icon.
        if (jsonObject.has("icon") && jsonObject.get("icon").asString.length > 0) {
            imageloading(jsonObject.get("icon").asString, holder.moduleImageView!!, PeltaRaXApplication.imageLoader)
        } else {
            // Cancelling the pending load for this view keeps a late result from an earlier icon
            // URL from overwriting the placeholder.
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.moduleImageView!!)
            holder.moduleImageView!!.setImageResource(R.drawable.grey_bg)
        }
        // The lambda captures the position at bind time, and the listener receives that value with
        // the tapped container.
        holder.maincontainer!!.setOnClickListener { listeners.onModuleListItemClicked(it, position) }
    }

    override fun getItemCount(): Int {
        return arraylist.size()
    }

    inner class DashboardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The fields are nullable because findViewById returns null when the layout lacks the id.
         * Binding dereferences them with !!, so a missing view throws there.
         */
        var maincontainer: RelativeLayout?
        var moduleImageView: ImageView?
        var moduleMainText: TextView?
        var moduleSubText: TextView?
        var moduleRightText: TextView?
        var moduleRightBottomText: TextView?
        init {
            maincontainer = view.findViewById(R.id.maincontainer)
            moduleImageView = view.findViewById(R.id.moduleImageView)
            moduleMainText = view.findViewById(R.id.moduleMainText)
            moduleSubText = view.findViewById(R.id.moduleSubText)
            moduleRightText = view.findViewById(R.id.moduleRightText)
            moduleRightBottomText = view.findViewById(R.id.moduleRightBottomText)
        }
    }

    // Each position is its own view type, so rows never share recycled holders.
    override fun getItemViewType(position: Int): Int {
        // With ten rows, RecyclerView requests ten view types. onCreateViewHolder ignores the type
        // and inflates the same layout each time.
        return position
    }

    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        // All four loading callbacks and the progress callback are empty, so this adapter never
        // observes success, failure or progress.
        imageloader.displayImage(imageurl,
                imageview,
                PeltaRaXApplication.profile_pic_options,
                object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String, view: View) {

                    }

                    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {

                    }

                    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {

                    }

                    override fun onLoadingCancelled(imageUri: String, view: View?) {

                    }

                },
                object : ImageLoadingProgressListener {

                    override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {

                    }


                })
    }
}
