/*
 * Shows a Gson JsonArray of patient objects as rows of the patientslist_item layout in a
 * RecyclerView. The constructor and updateList hold the array, and onBindViewHolder reads string
 * fields from the JsonObject at each position. It fills the name, date of birth and connection
 * texts, sets the badge and the connection colour and icon, and starts a profile image load
 * through imageloading. Row clicks go to the PatientListItemListener with the bound position.
 * Because getItemViewType returns the position, each position has its own view type, so a holder
 * is only reused for the same position.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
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
import com.talriria.enterprise.interfaces.PatientListItemListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class PatientListAdapter(
    context: Context,
    marraylist: JsonArray,
    listeners: PatientListItemListener
) : RecyclerView.Adapter<PatientListAdapter.PatientListViewHolder>() {

    private val context: Context
    var arraylist = JsonArray()
    internal var listeners: PatientListItemListener

    init {
        this.context = context
        this.arraylist = marraylist
        this.listeners = listeners
    }

    /**
     * Replaces the array reference and calls notifyDataSetChanged, so every visible row is rebound
     * and its click handler gets a fresh position. Assigning arraylist directly skips this
     * refresh.
     */
    fun updateList(marraylist: JsonArray) {
        arraylist = marraylist
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.patientslist_item, parent, false)
        return PatientListViewHolder(view)
    }

    override fun onBindViewHolder(holder: PatientListViewHolder, position: Int) {
        // Each element must be a JsonObject with namelabel, doblabel, connectionlabel and
        // connectiontype present. JsonObject.get returns null for a missing key, so asString on it
        // throws.
        val dataobject = arraylist[position].asJsonObject
        holder.clientNameText!!.setText(dataobject["namelabel"].asString)
        holder.clientDOBText!!.setText(dataobject["doblabel"].asString)
        holder.clientConnectionText!!.setText(dataobject["connectionlabel"].asString)
        // The badge shows only when showbadge is exactly "1", and only then is badgecount read. A
        // missing key, an empty value or anything else, such as "0", hides it with GONE.
        if (dataobject.has("showbadge")) {
            if (dataobject["showbadge"].asString.length > 0) {
                if ((dataobject["showbadge"].asString == "1")) {
                    holder.clientBadgeCountText!!.visibility = View.VISIBLE
                    holder.clientBadgeCountText!!.setText(dataobject["badgecount"].asString)
                } else {
                    holder.clientBadgeCountText!!.visibility = View.GONE
                }
            } else {
                holder.clientBadgeCountText!!.visibility = View.GONE
            }
        } else {
            holder.clientBadgeCountText!!.visibility = View.GONE
        }
        // The image loads only for a present, non-empty imageLink. Otherwise clientImage is left
        // as it is and no placeholder is set here.
        if (dataobject.has("imageLink")) {
            if (dataobject["imageLink"].asString.length > 0) imageloading(
                dataobject["imageLink"].asString,
                holder.clientImage!!,
                PeltaRaXApplication.imageLoader
            )
        }
        // connectiontype is compared ignoring case: connected is green, pending is red, dummy or
        // invited is purple, and any other value is blue. For example, "Invited" gives the purple
        // icon and #A974F8 text.
        if (dataobject["connectiontype"].asString.equals("connected", ignoreCase = true)) {
            holder.connectionImage!!.setImageResource(R.drawable.ic_connect_green)
            holder.clientConnectionText!!.setTextColor(Color.parseColor("#98CC54"))
        } else if (dataobject["connectiontype"].asString.equals("pending", ignoreCase = true)) {
            holder.connectionImage!!.setImageResource(R.drawable.ic_connect_red)
            holder.clientConnectionText!!.setTextColor(Color.parseColor("#f05656"))
        } else if (dataobject["connectiontype"].asString.equals(
                "dummy",
                ignoreCase = true
            ) || dataobject["connectiontype"].asString.equals("invited", ignoreCase = true)
        ) {
            holder.connectionImage!!.setImageResource(R.drawable.ic_connect_purple)
            holder.clientConnectionText!!.setTextColor(Color.parseColor("#A974F8"))
        } else {
            holder.connectionImage!!.setImageResource(R.drawable.ic_connect_blue)
            holder.clientConnectionText!!.setTextColor(Color.parseColor("#0F89FF"))
        }
        // The lambda captures the position from this bind, so the listener receives the clicked
        // view and that index.
        holder.maincontainer!!.setOnClickListener { v: View? ->
            listeners.onPatientListItemClicked(
                v!!, position
            )
        }
    }

    override fun getItemCount(): Int {
        return arraylist.size()
    }

    /**
     * Looks up each child view once, when the holder is created. The fields are nullable because
     * findViewById returns null for an id the layout lacks, and the !! in onBindViewHolder would
     * then throw.
     */
    inner class PatientListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var maincontainer: RelativeLayout?
        var clientConnectionText: TextView?
        var clientNameText: TextView?
        var clientDOBText: TextView?
        var clientBadgeCountText: TextView?
        var connectionImage: ImageView?
        var clientImage: ImageView?

        init {
            maincontainer = view.findViewById(R.id.maincontainer)
            clientConnectionText = view.findViewById(R.id.clientConnectionText)
            clientNameText = view.findViewById(R.id.clientNameText)
            clientDOBText = view.findViewById(R.id.clientDOBText)
            clientBadgeCountText = view.findViewById(R.id.clientBadgeCountText)
            connectionImage = view.findViewById(R.id.connectionImage)
            clientImage = view.findViewById(R.id.clientImage)
        }
    }

    /**
     * Passes the URL to the Universal Image Loader with the shared profile_pic_options. Every
     * callback and the progress lambda are empty, so only the loader itself puts the bitmap into
     * the view.
     */
    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        imageloader.displayImage(imageurl,
            imageview,
            PeltaRaXApplication.profile_pic_options,
            object : ImageLoadingListener {
                override fun onLoadingStarted(
                    imageUri: String,
                    view: View
                ) {
                }

                override fun onLoadingFailed(
                    imageUri: String,
                    view: View,
                    failReason: FailReason
                ) {
                }

                override fun onLoadingComplete(
                    imageUri: String,
                    view: View,
                    loadedImage: Bitmap
                ) {
                }

                override fun onLoadingCancelled(
                    imageUri: String,
                    view: View?
                ) {
                }
            }) { imageUri: String?, view: View?, current: Int, total: Int -> }
    }

    /**
     * Returning the position gives each row a distinct view type, so RecyclerView never binds one
     * position's holder to another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
