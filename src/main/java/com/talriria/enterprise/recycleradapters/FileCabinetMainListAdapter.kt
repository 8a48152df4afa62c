/*
 * Shows a vertical list of file-cabinet groups, each row holding a title and its own nested list
 * of folders. Each array element is read as an object with a "title" string and a "folders" array.
 * Binding a row builds a fresh sub-adapter for that row's folders, passing the row position and
 * the child listener. Taps on the row go to the parent listener.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.talriria.enterprise.R
import com.talriria.enterprise.interfaces.FileMainChildListListener
import com.talriria.enterprise.interfaces.FileMainParentListListener

class FileCabinetMainListAdapter(private val context: Context, private val marraylist: JsonArray, private val listCount: Int, internal var listeners: FileMainParentListListener, internal var childListener: FileMainChildListListener) : RecyclerView.Adapter<FileCabinetMainListAdapter.ParentViewHolder>() {

    /**
     * Backing data read by onBindViewHolder and getItemCount; starts as the constructor array and
     * is replaced by updateArrayList.
     */
    var arraylist = JsonArray()
    /**
     * Reassigned on every bind that has folders, so it holds the most recently bound row's
     * sub-adapter.
     */
    var childFileAdapter: FileCabinetSubListAdapter? = null
    var mLayoutManagerFilterChild: LinearLayoutManager? = null


    init{
        arraylist= marraylist
    }

    /**
     * Replaces the whole data set and redraws every visible row, rebuilding each nested adapter.
     */
    fun updateArrayList(marraylist: JsonArray) {
        arraylist = marraylist
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.filecabinet_main_parent_recycle, parent, false)
        return ParentViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        val jsonObjc = arraylist.get(position).asJsonObject
        val childArray = jsonObjc["folders"].asJsonArray
        holder.titleLabeltext!!.text = jsonObjc["title"].asString

        // A row with three folders gets a sub-adapter of size 3 and a visible nested list. With
        // none, the list is set GONE so a recycled holder stops showing another row's folders.
        if (childArray.size() != 0) {
            childFileAdapter = FileCabinetSubListAdapter(context,childArray, childArray.size(), position, childListener)
            mLayoutManagerFilterChild = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            holder.fileListChildRecyclerView!!.layoutManager = mLayoutManagerFilterChild
            holder.fileListChildRecyclerView!!.itemAnimator = DefaultItemAnimator()
            holder.fileListChildRecyclerView!!.adapter = childFileAdapter
            holder.fileListChildRecyclerView!!.visibility = View.VISIBLE
        } else {
            holder.fileListChildRecyclerView!!.visibility = View.GONE
        }
        // Reports the position captured at bind time, not the holder's current adapter position.
        holder.maincontainer!!.setOnClickListener {
            listeners.onParentFileItemClicked(it, position)

        }

    }

    override fun getItemCount(): Int {
        return arraylist.size()
    }

    inner class ParentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var titleLabeltext: TextView? = view.findViewById(R.id.titleLabeltext)
        var fileListChildRecyclerView: RecyclerView? = view.findViewById(R.id.fileListChildRecyclerView)
        var maincontainer: RelativeLayout? = view.findViewById(R.id.maincontainer)

    }

}
