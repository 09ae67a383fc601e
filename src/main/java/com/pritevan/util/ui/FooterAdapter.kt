package com.pritevan.util.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter of items of type T with an optional footer row after them; footer is the footer's
 * data.
 */
abstract class FooterAdapter<VH : RecyclerView.ViewHolder, T, F>(
    val itemsList: MutableList<T>, val footer: F
) : RecyclerView.Adapter<VH>() {

    private var footerShown = false

    fun getItem(position: Int): T = itemsList[position]

    /** Clears the items first when clear is true, then adds the given ones, if any. */
    fun updateItems(items: List<T>?, clear: Boolean) {
        if (clear) itemsList.clear()
        items?.let { itemsList.addAll(it) }
        notifyDataSetChanged()
    }

    fun showFooter() {
        if (!footerShown) {
            footerShown = true
            notifyItemInserted(itemsList.size)
        }
    }

    fun hideFooter() {
        if (footerShown) {
            footerShown = false
            notifyItemRemoved(itemsList.size)
        }
    }

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindItemViewHolder(holder: VH, position: Int)

    abstract fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): VH

    override fun getItemCount(): Int = itemsList.size + if (footerShown) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < itemsList.size) ITEM else FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        if (viewType == FOOTER) onCreateFooterViewHolder(parent, viewType) else onCreateItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (position < itemsList.size) onBindItemViewHolder(holder, position)
    }

    companion object {
        const val ITEM = 0
        const val FOOTER = 1
    }
}
