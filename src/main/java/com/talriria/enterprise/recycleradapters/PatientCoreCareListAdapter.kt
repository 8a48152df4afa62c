/*
 * Shows a list of care-team contacts from a Gson JsonArray, with one row per element. Each row has
 * a name, a relation, a photo and optional call, video and chat tabs. The constructor or
 * updateList sets the array. onBindViewHolder reads the element at the row's position, shows or
 * hides the tabs from "1"-valued string flags, and starts or cancels a photo load on the
 * application's shared ImageLoader. Taps on the row or on a tab go to the listener given at
 * construction, with the tapped view and the bound position.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.PatientCoreCareListItemListener
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener

class PatientCoreCareListAdapter : RecyclerView.Adapter<PatientCoreCareListAdapter.CoreCareListViewHolder> {

    private val context: Context
    /**
     * Assignment keeps a reference to the caller's array rather than a copy, so rows read whatever
     * that array holds when they are bound.
     */
    var arraylist = JsonArray()
    /**
     * Receives each row and tab tap together with the adapter position the row was bound at.
     */
    internal var listeners: PatientCoreCareListItemListener
    /**
     * The list size given at construction; the item count follows arraylist.
     */
    internal var arraySize: Int

    /**
     * Views are looked up once per inflated row and kept nullable, but onBindViewHolder asserts
     * them with !!, so corecare_list_item must contain every one of these ids.
     */
    inner class CoreCareListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var maincontainer: RelativeLayout? = view.findViewById<RelativeLayout>(R.id.maincontainer)
        var profileFunctionsLayer: RelativeLayout? = view.findViewById<RelativeLayout>(R.id.profileFunctionsLayer)
        var coreCareNameText: TextView? = view.findViewById<TextView>(R.id.coreCareNameText)
        var coreCareRelationText: TextView? = view.findViewById<TextView>(R.id.coreCareRelationText)
        var coreCareImageView: ImageView? = view.findViewById<ImageView>(R.id.coreCareImageView)

        var callTabLayout: LinearLayout? = view.findViewById<LinearLayout>(R.id.callTabLayout)
        var videoTabLayout: LinearLayout? = view.findViewById<LinearLayout>(R.id.videoTabLayout)
        var chatTabLayout: LinearLayout? = view.findViewById<LinearLayout>(R.id.chatTabLayout)
    }

    fun updateList(marraylist: JsonArray) {
        // The list is replaced and all rows are rebound; the count follows the new list.
        this.arraylist = marraylist
        this.notifyDataSetChanged()
    }

    constructor(context: Context, arraySize: Int, marraylist: JsonArray, listeners: PatientCoreCareListItemListener) {
        this.context = context
        this.arraySize = arraySize
        this.arraylist = marraylist
        this.listeners = listeners
    }


    /**
     * attachToRoot is false because RecyclerView adds the row itself, while inflating against
     * parent still lets the layout's own layout params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoreCareListViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.corecare_list_item, parent, false)
        return CoreCareListViewHolder(v)
    }

    override fun onBindViewHolder(holder: CoreCareListViewHolder, position: Int) {

        // Gson's asJsonObject throws if the element is not an object, and "namelabel" and
        // "relation" must be present as strings for the next two lines to succeed.
        val item = arraylist.get(position).asJsonObject
        holder.coreCareNameText!!.setText(item.get("namelabel").asString)
        holder.coreCareRelationText!!.setText(item.get("relation").asString)

        // Each flag works the same way: only the string "1" shows the view, so "0", "true" or a
        // missing key all give GONE. Every branch sets the visibility explicitly because holders
        // are recycled and would otherwise keep the previous row's state.
        if (item.has("showchat") && item.get("showchat") != null) {
            if (item.get("showchat").asString.equals("1")) {
                holder.chatTabLayout!!.visibility = RelativeLayout.VISIBLE
            } else {
                holder.chatTabLayout!!.visibility = RelativeLayout.GONE
            }
        } else {
            holder.chatTabLayout!!.visibility = RelativeLayout.GONE
        }

        if (item.has("showvideo") && item.get("showvideo") != null) {
            if (item.get("showvideo").asString.equals("1")) {
                holder.videoTabLayout!!.visibility = RelativeLayout.VISIBLE
            } else {
                holder.videoTabLayout!!.visibility = RelativeLayout.GONE
            }
        } else {
            holder.videoTabLayout!!.visibility = RelativeLayout.GONE
        }

        if (item.has("showcall") && item.get("showcall") != null) {
            if (item.get("showcall").asString.equals("1")) {
                holder.callTabLayout!!.visibility = RelativeLayout.VISIBLE
            } else {
                holder.callTabLayout!!.visibility = RelativeLayout.GONE
            }
        } else {
            holder.callTabLayout!!.visibility = RelativeLayout.GONE
        }

        if (item.has("showbuttons") && item.get("showbuttons") != null) {
            if (item.get("showbuttons").asString.equals("1")) {
                holder.profileFunctionsLayer!!.visibility = RelativeLayout.VISIBLE
            } else {
                holder.profileFunctionsLayer!!.visibility = RelativeLayout.GONE
            }
        } else {
            holder.profileFunctionsLayer!!.visibility = RelativeLayout.GONE
        }


        // With no "imageLink" or an empty one, the layout's placeholder is shown instead of the
        // photo the holder had before.
        if ((item.has("imageLink")) && (item.get("imageLink").asString.length > 0)) {
            imageloading(item.get("imageLink").asString, holder.coreCareImageView!!, PeltaRaXApplication.imageLoader)
        } else {
            // Cancelling first stops a load started for an earlier binding of this recycled view
            // from finishing later and replacing the placeholder.
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.coreCareImageView!!)
            holder.coreCareImageView!!.setImageResource(R.drawable.ic_profile)
        }

        // Each listener captures position as it was at bind time, and notifyDataSetChanged in
        // updateList rebinds all rows, so the captured values are renewed after a list swap.
        holder.maincontainer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listeners.onCoreCareItemClicked(view, position)
            }

        })
        holder.callTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listeners.onCoreCarePhoneClicked(view, position)
            }

        })

        holder.videoTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listeners.onCoreCareVideoClicked(view, position)
            }

        })

        holder.chatTabLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listeners.onCoreCareChatClicked(view, position)
            }

        })
    }

    override fun getItemCount(): Int {
        // The row count comes from the current list, so updateList may shorten or lengthen it.
        return arraylist.size()
    }

    /**
     * ImageLoader ties the request to the view, so a later displayImage on the same ImageView
     * takes over from one still running.
     */
    fun imageloading(imageurl: String, imageview: ImageView, imageloader: ImageLoader) {
        // The loading and progress callbacks do nothing; display options come from
        // PeltaRaXApplication.profile_pic_options.
        imageloader.displayImage(imageurl, imageview, PeltaRaXApplication.profile_pic_options, object : ImageLoadingListener {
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
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only at the same position; for example, the holder made for position 3 is never rebound at
     * position 4. onCreateViewHolder ignores viewType, so every type inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
