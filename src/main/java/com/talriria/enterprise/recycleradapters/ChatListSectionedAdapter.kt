/*
 * Turns a map of row lists, keyed by section label, into a sectioned chat list whose sections
 * follow headerarray's order. The inherited sectioned adapter asks these overrides for counts,
 * headers and rows; each label is both the header text and the key into myDict. No section has a
 * footer, so the footer hooks only satisfy the generic type. Tapping a row hands the listener the
 * section and the row's index within that section.
 */
package com.talriria.enterprise.recycleradapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.talriria.enterprise.R
import com.talriria.enterprise.base.PeltaRaXApplication
import com.talriria.enterprise.interfaces.ChatListClickListener
import com.talriria.enterprise.misc.SectionedRecyclerViewAdapter
import com.talriria.enterprise.utils.Constants

/**
 * One section per headerarray entry (a "menulabel"), its rows from myDict. No footers.
 */
class ChatListSectionedAdapter(context: Context, private val myDict: HashMap<String, ArrayList<JsonObject>>, private val headerarray: List<String>, dataarray: List<JsonObject>, internal var listener: ChatListClickListener) : SectionedRecyclerViewAdapter<ChatListSectionedAdapter.ChatListHeaderViewHolder, ChatListSectionedAdapter.ChatListViewHolder, ChatListSectionedAdapter.FooterViewHolder>() {

    override fun getSectionCount(): Int {
        return headerarray.size
    }

    override fun getItemCountForSection(section: Int): Int {
        // Every label in headerarray needs an entry in myDict, or the !! throws. For example,
        // labels ["A","B"] with A holding 3 rows and B an empty list give a first section of 3
        // rows and a second with only its header.
        return myDict[headerarray[section]]!!.size
    }

    override fun hasFooterInSection(section: Int): Boolean {
        // Because this is false for every section, the footer holder below is only a bare View and
        // is never filled.
        return false
    }

    override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): ChatListHeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_header, parent, false)
        return ChatListHeaderViewHolder(view)
    }

    override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        return FooterViewHolder(View(parent.context))
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): ChatListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false)
        return ChatListViewHolder(view)
    }

    override fun onBindSectionHeaderViewHolder(holder: ChatListHeaderViewHolder, section: Int) {
        // The label shown is the same string used as the key into myDict.
        holder.chatListHeaderText.text = headerarray[section]
    }

    override fun onBindSectionFooterViewHolder(holder: FooterViewHolder, section: Int) {
    }

    override fun onBindItemViewHolder(holder: ChatListViewHolder, section: Int, position: Int) {
        // Both indexes are local: position counts from 0 within this section, not across the whole
        // list.
        val row = myDict[headerarray[section]]!![position]
        // A row without "namelabel" fails here, because Gson's get returns null for a missing key.
        holder.chatUserNameText.text = row["namelabel"].asString

        // The check runs first, so asString is read only from a JSON primitive. Null, object,
        // array, missing or empty links all take the placeholder branch.
        if (Constants.isValidJsonStringData(row, "imageLink") && row["imageLink"].asString.isNotEmpty()) {
            PeltaRaXApplication.imageLoader.displayImage(row["imageLink"].asString, holder.chatUserImage, PeltaRaXApplication.profile_pic_options)
        } else {
            // A recycled row must not keep, or later receive, the previous row's photo.
            PeltaRaXApplication.imageLoader.cancelDisplayTask(holder.chatUserImage)
            holder.chatUserImage.setImageResource(R.drawable.ic_profile)
        }

        // position and section are relative to the section, as the listener expects.
        holder.maincontainer.setOnClickListener { listener.onChatListClicked(it, position, section) }
    }

    /**
     * Views are looked up once, when the holder is created. A layout lacking the id fails then,
     * not at bind time.
     */
    inner class ChatListHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chatListHeaderText: TextView = itemView.findViewById(R.id.chatListHeaderText)!!
    }

    /**
     * The three views are read on each bind; maincontainer receives a fresh click listener every
     * time.
     */
    inner class ChatListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var maincontainer: RelativeLayout = itemView.findViewById(R.id.maincontainer)!!
        var chatUserImage: ImageView = itemView.findViewById(R.id.chatUserImage)!!
        var chatUserNameText: TextView = itemView.findViewById(R.id.chatUserNameText)!!
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
