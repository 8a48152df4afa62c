/*
 * Shows a Gson JsonArray of menu entries as rows in a RecyclerView, one row per element, using the
 * common_popup_list_item layout. Each row shows the entry's "label" text, and for the keys
 * "markaspublic" or "markasprivate" it also shows a lock button with the unlock or lock drawable.
 * Clicks on the row, the text or the button all go to the SettingsMenuListener with the clicked
 * view and the row position. updateList swaps in a new array and redraws all rows.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.interfaces.SettingsMenuListener

class SettingsPopupMenuAdapter(
    context: Context?,
    dataarray: JsonArray,
    listener: SettingsMenuListener
) :
    RecyclerView.Adapter<SettingsPopupMenuAdapter.ViewHolder>() {

    var dataArray: JsonArray = JsonArray()
    private var itemListener: SettingsMenuListener
    private var context: Context? = null
    var listType: String = ""

    init {
        this.itemListener = listener
        dataArray = dataarray
    }

    /**
     * Replaces the array reference instead of merging entries, then rebinds every row because no
     * per-item change is reported.
     */
    fun updateList(dataarray: JsonArray) {
        dataArray = dataarray
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.common_popup_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element must be a JSON object, or asJsonObject throws.
        val tempObject = dataArray.get(position).asJsonObject

        if (tempObject.has("label")) {
            holder.commonTextView!!.text = tempObject.get("label").asString
            // Example: {"label":"Share","key":"markaspublic"} shows the button with the unlock
            // drawable, while any other key, or no key, hides it with GONE.
            if (tempObject.has("key") && tempObject.get("key").asString == "markaspublic") {
                holder.lockButton!!.visibility = View.VISIBLE;
                holder.lockButton!!.setBackgroundResource(R.drawable.file_unlock)
            } else if (tempObject.has("key") && tempObject.get("key").asString == "markasprivate") {
                holder.lockButton!!.visibility = View.VISIBLE;
                holder.lockButton!!.setBackgroundResource(R.drawable.file_lock)
            } else {
                holder.lockButton!!.visibility = View.GONE;
            }
        }

        // All three listeners pass the same position, so the listener can only tell the lock
        // button from the row by the view it receives.
        holder.mainLayout!!.setOnClickListener { view ->
            itemListener.onSettingsMenuItemClicked(view, position)
        }

        holder.lockButton!!.setOnClickListener { view ->
            itemListener.onSettingsMenuItemClicked(view, position)
        }

        holder.commonTextView!!.setOnClickListener { view ->
            itemListener.onSettingsMenuItemClicked(view, position)
        }
    }

    override fun getItemCount(): Int {
        return dataArray.size()
    }

    /**
     * Views are found once per holder, and binding uses !!, so the layout must contain all three
     * ids.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        var commonTextView: TextView? = itemView.findViewById(R.id.commonTextView)
        var mainLayout: RelativeLayout? = itemView.findViewById(R.id.mainlayout)
        var lockButton: Button? = itemView.findViewById(R.id.lockButton)
    }
}
