/*
 * Binds a JSON array of organisation users to rows of a RecyclerView, one row per array element.
 * Each row shows the user's name, type, an optional schedule, a profile photo and an online badge,
 * all read from string fields of that element. The photo is loaded through the application's
 * shared image loader, and a row tap is passed to the listener with its position. Calling
 * updateList swaps in a new array and redraws every row.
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
import com.talriria.enterprise.interfaces.OrgUsersListItemListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

class OrgUsersListAdapter(private val mcontext: Context, marraylist: JsonArray, mlisteners: OrgUsersListItemListener)
    : RecyclerView.Adapter<OrgUsersListAdapter.OrgUsersListViewHolder>() {

    /**
     * Sole data source for getItemCount and onBindViewHolder, so the count and the bound rows
     * always come from the same array.
     */
    var arraylist = JsonArray()
    var listeners: OrgUsersListItemListener? = null
    var context: Context?

    init {
        context = mcontext
        arraylist = marraylist
        listeners = mlisteners
    }

    /**
     * Keeps the passed array itself and forces a full rebind, since no finer change notification
     * is sent.
     */
    fun updateList(marraylist: JsonArray) {
        arraylist = marraylist
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: OrgUsersListViewHolder, position: Int) {
        // Each element must be a JSON object whose namelabel and usertype fields read as strings,
        // because they are bound without a has() check.
        val data = arraylist.get(position).asJsonObject
        holder.orgUserNameText!!.text = data.get("namelabel").asString
        holder.orgUserDesignationText!!.text = data.get("usertype").asString

        // An absent or empty schedule, for example "", collapses the text with GONE so it takes no
        // space in the row.
        if (data.has("schedule") && data.get("schedule").asString.isNotEmpty()) {
            holder.orgUserScehduleText!!.text = data.get("schedule").asString
            holder.orgUserScehduleText!!.visibility = View.VISIBLE
        } else {
            holder.orgUserScehduleText!!.visibility = View.GONE
        }

        // Without a link the layout's placeholder is shown, not the photo of the holder's last user.
        if (data.has("imageLink") && data.get("imageLink").asString.isNotEmpty()) {
            val photo = data.get("imageLink").asString
            imageloading(photo, holder.orgUsertImage!!, PeltaRaXApplication.imageLoader)
        } else {
            // Cancelling first stops a load still pending for this reused view from later
            // replacing the placeholder.
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.orgUsertImage!!)
            holder.orgUsertImage!!.setImageResource(R.drawable.ic_profile)
        }

        // Online badge is hidden when the user chose not to show online status
        if (data.has("showonlinestat") && data.get("showonlinestat").asString == "0") {
            holder!!.userOnlineBadge!!.visibility = View.GONE
        } else {
            // With online status shown, isonline "0" gives red, and any other value or a missing
            // field gives green; for example, showonlinestat "1" with no isonline shows a visible
            // green badge.
            if (data.has("isonline")) {
                if (data.get("isonline").asString == "0") {
                    holder!!.userOnlineBadge!!.setBackgroundResource(R.drawable.circle_red)
                } else {
                    holder!!.userOnlineBadge!!.setBackgroundResource(R.drawable.circle_green)
                }

            } else {
                holder!!.userOnlineBadge!!.setBackgroundResource(R.drawable.circle_green)
            }
            holder!!.userOnlineBadge!!.visibility = View.VISIBLE
        }


        // The listener gets the position captured at bind time, and the array is re-read only
        // through a later rebind.
        holder!!.maincontainer!!.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    listeners!!.onOrgUsersListItemClicked(view, position)
                }
            }
        )

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgUsersListAdapter.OrgUsersListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.orgusers_list_item, parent, false)

        return OrgUsersListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arraylist.size()
    }


    /**
     * Returning the position makes every row its own view type, so a holder is reused only for
     * that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }



    /**
     * Displays the image with the shared profile_pic_options; the callbacks are empty, so the
     * loader alone sets the bitmap and handles failure.
     */
    fun imageloading(imageurl: String, imageview: ImageView, imageloader:ImageLoader ){
        imageloader .displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String, view: View) {}
            override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {}
            override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {}
            override fun onLoadingCancelled(imageUri: String, view: View?) {}
        }, object : ImageLoadingProgressListener {
            override fun onProgressUpdate(imageUri: String?, view: View?, current: Int, total: Int) {}
        })
    }


    /**
     * Looks up the row's views once per holder; the non-null assertions in onBindViewHolder rely
     * on orgusers_list_item containing all six ids.
     */
    inner class OrgUsersListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var maincontainer: RelativeLayout? = null
        var orgUserNameText: TextView? = null
        var orgUserDesignationText: TextView? = null
        var orgUserScehduleText: TextView? = null
        var userOnlineBadge: TextView? = null
        var orgUsertImage :ImageView? =null

        init {
            maincontainer = view.findViewById(R.id.maincontainer)
            orgUserNameText = view.findViewById(R.id.orgUserNameText)
            orgUserDesignationText = view.findViewById(R.id.orgUserDesignationText)
            orgUserScehduleText = view.findViewById(R.id.orgUserScehduleText)
            userOnlineBadge = view.findViewById(R.id.userOnlineBadge)
            orgUsertImage = view.findViewById(R.id.orgUsertImage)
        }
    }
}
