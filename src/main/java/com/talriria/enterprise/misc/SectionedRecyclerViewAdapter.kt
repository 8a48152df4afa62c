/*
 * Flattens sections into one position list for RecyclerView. Each section takes one header row,
 * its items, and a footer row when hasFooterInSection is true. getItemCount sums the section
 * sizes. locate walks the sections to turn a flat position into a (section, index) pair, which
 * getItemViewType and onBindViewHolder both switch on. Subclasses supply the counts and the typed
 * create and bind hooks. Each lookup costs time linear in the number of sections.
 */
package com.talriria.enterprise.misc

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays sections out as one flat list: for each section a header, its items, then a footer when
 * hasFooterInSection says so. Items are bound with their position inside the section.
 */
abstract class SectionedRecyclerViewAdapter<H : RecyclerView.ViewHolder, VH : RecyclerView.ViewHolder, F : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun getSectionCount(): Int

    abstract fun getItemCountForSection(section: Int): Int

    abstract fun hasFooterInSection(section: Int): Boolean

    abstract fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): H

    abstract fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): F

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindSectionHeaderViewHolder(holder: H, section: Int)

    abstract fun onBindSectionFooterViewHolder(holder: F, section: Int)

    /**
     * position here is the item's index within its section, starting at 0, not the adapter
     * position.
     */
    abstract fun onBindItemViewHolder(holder: VH, section: Int, position: Int)

    override fun getItemCount(): Int {
        var count = 0
        for (section in 0 until getSectionCount()) {
            count += sectionSize(section)
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        val (section, index) = locate(position)
        return when (index) {
            -1 -> TYPE_SECTION_HEADER
            // The index equals the item count only on a footer row, because a section without a
            // footer ends one row earlier.
            getItemCountForSection(section) -> TYPE_SECTION_FOOTER
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SECTION_HEADER -> onCreateSectionHeaderViewHolder(parent, viewType)
            TYPE_SECTION_FOOTER -> onCreateSectionFooterViewHolder(parent, viewType)
            else -> onCreateItemViewHolder(parent, viewType)
        }
    }

    /**
     * The casts hold because onCreateViewHolder builds each holder from the same view type this
     * position reports.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, index) = locate(position)
        when (index) {
            -1 -> onBindSectionHeaderViewHolder(holder as H, section)
            getItemCountForSection(section) -> onBindSectionFooterViewHolder(holder as F, section)
            else -> onBindItemViewHolder(holder as VH, section, index)
        }
    }

    private fun sectionSize(section: Int): Int {
        return 1 + getItemCountForSection(section) + if (hasFooterInSection(section)) 1 else 0
    }

    /**
     * Section of the flat position, and the index inside it: -1 for the header, 0 until the item
     * count for items, the item count for the footer.
     */
    private fun locate(position: Int): Pair<Int, Int> {
        // For example, take section 0 with 2 items and a footer (size 4) and section 1 with 1 item
        // and no footer (size 2). Position 0 gives (0, -1), the header. Position 3 gives (0, 2),
        // the footer. Position 5 gives (1, 0), an item.
        var start = 0
        for (section in 0 until getSectionCount()) {
            val size = sectionSize(section)
            if (position < start + size) {
                return Pair(section, position - start - 1)
            }
            start += size
        }
        // Reached only for a position at or past getItemCount.
        throw IndexOutOfBoundsException("No row at position $position")
    }

    companion object {
        const val TYPE_SECTION_HEADER = -1
        const val TYPE_SECTION_FOOTER = -2
        const val TYPE_ITEM = -3
    }
}
