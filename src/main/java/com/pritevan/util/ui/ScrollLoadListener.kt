/*
 * Triggers load-more requests for RecyclerViews registered with the helper. On each scroll-state
 * change, it looks up the view's state through the helper. It calls the helper's close-to-end
 * listener only if the view is not loading, has more data, is within the visible threshold of its
 * end, and has scrolled forward since the last check.
 */
package com.pritevan.util.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import state.RecyclerViewState

class ScrollLoadListener(private val helper: RVScrollLoadHelper) : RecyclerView.OnScrollListener() {

    private fun isNeedToLoad(state: RecyclerViewState?): Boolean {
        if (state == null) return false
        val childCount = state.recyclerView.childCount
        val layoutManager = state.recyclerView.layoutManager as LinearLayoutManager
        val totalItemCount: Int = layoutManager.itemCount
        val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
        // With 100 items, childCount 10, first visible 85 and threshold 5, 90 <= 90 counts as close.
        val close = (totalItemCount - childCount <= (firstVisibleItem + helper.visibleThreshold))
        // The helper's last position is shared by all its views and is overwritten on every check
        // with a non-null state, so only forward movement can trigger a load.
        val new = firstVisibleItem > helper.lastVisiblePosition
        helper.lastVisiblePosition = firstVisibleItem
        return !state.isLoading && close && state.hasMoreData && new
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (isNeedToLoad(helper.findState(recyclerView)))
            helper.closeToEndListener.onRecyclerViewScrollCloseToEnd(recyclerView)
    }
    
}
