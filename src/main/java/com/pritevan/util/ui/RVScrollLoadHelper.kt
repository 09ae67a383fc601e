package com.pritevan.util.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import state.RecyclerViewState

/**
 * Keeps a scroll state per RecyclerView and calls closeToEndListener when one nears its end. Every
 * tracked view shares one lazily created ScrollLoadListener.
 */
class RVScrollLoadHelper(
    val closeToEndListener: RVCloseToEndListener, visibleThreshold: Int
) {
    private var scrollListener: ScrollLoadListener? = null
    /**
     * The lookups in isRecyclerViewAdded and removeRecyclerView build a fresh RecyclerViewState,
     * so they depend on its equality matching the view.
     */
    private val states: HashSet<RecyclerViewState> = HashSet(1)
    /**
     * One value shared by all tracked views and overwritten by every load check.
     */
    var lastVisiblePosition: Int = 0
    /**
     * The constructor value is stored as given. Only later assignments of zero or less are
     * ignored.
     */
    var visibleThreshold: Int = visibleThreshold
        set(value) {
            if (value > 0)
                field = value
        }

    fun findState(view: RecyclerView): RecyclerViewState? {
        states.forEach {
            if (it.recyclerView == view) return it
        }
        return null
    }

    fun addRecyclerViews(vararg recyclerViews: RecyclerView) {
        recyclerViews.forEach {
            // add returns false for a view already tracked, so the listener is never attached
            // twice.
            if (states.add(RecyclerViewState(it))) {
                if (scrollListener == null)
                    scrollListener = ScrollLoadListener(this)
                it.addOnScrollListener(scrollListener!!)
            }
        }
    }

    fun getHasMoreDataState(recyclerView: RecyclerView): Boolean {
        // An untracked view reports false.
        return findState(recyclerView)?.hasMoreData == true
    }

    fun isRecyclerViewAdded(recyclerView: RecyclerView): Boolean {
        return states.contains(RecyclerViewState(recyclerView))
    }

    fun removeRecyclerView(recyclerView: RecyclerView) {
        if (states.remove(RecyclerViewState(recyclerView))) {
            if (scrollListener == null)
                scrollListener = ScrollLoadListener(this)
            recyclerView.removeOnScrollListener(scrollListener!!)
        }
    }

    fun setHasMoreDataState(recyclerView: RecyclerView, hasMoreData: Boolean) {
        // Untracked views are ignored. Going to false detaches the listener. Going from false back
        // to true reattaches it.
        val state = findState(recyclerView) ?: return
        if (!hasMoreData) {
            state.recyclerView.apply {
                if (scrollListener == null)
                    scrollListener = ScrollLoadListener(this@RVScrollLoadHelper)
                removeOnScrollListener(scrollListener!!)
            }
        } else if (!state.hasMoreData) {
            state.recyclerView.apply {
                if (scrollListener == null)
                    scrollListener = ScrollLoadListener(this@RVScrollLoadHelper)
                addOnScrollListener(scrollListener!!)
            }
        }
        state.hasMoreData = hasMoreData
    }

    fun setIsLoadingState(recyclerView: RecyclerView, isLoading: Boolean) {
        findState(recyclerView)?.isLoading = isLoading
    }

    interface RVCloseToEndListener {

        /**
         * Called when the [RecyclerView] is scrolled close to its end.
         *
         * When the client receives the notification, it needs to:
         * - set the [RecyclerView]'s loading state to `true`, so it is not notified again
         * while the next results are loading.
         * - pass a new set of results to the [RecyclerView], so it has data
         * - when the new results are passed, it needs to set back the [RecyclerView]'s loading state
         * to false, so the new data is listened to.
         */
        fun onRecyclerViewScrollCloseToEnd(recyclerView: RecyclerView)
    }

    companion object {
        fun checkCanStartLoadingVertical(rv: RecyclerView): Boolean {
            val rvLM = rv.layoutManager
            // && binds before ||, so this is true when the list can scroll up, or when it cannot
            // scroll down and has more than one item.
            return rv.canScrollVertically(-1) || !rv.canScrollVertically(1) && rvLM != null && rvLM.itemCount > 1
        }

        @JvmOverloads
        fun smoothScrollToTop(rv: RecyclerView, threshold: Int = 8) {
            val rvA = rv.adapter
            if (rvA != null && rv.canScrollVertically(-1)) {
                if (rvA.itemCount > 0) {
                    val itemCount = rvA.itemCount
                    val rvLM = rv.layoutManager
                    if (rvLM is GridLayoutManager) {
                        // With 3 spans and threshold 8, gridThreshold is 24. It jumps to 23 only with
                        // more than 24 items and the first visible position past 23.
                        rvLM.spanCount.times(threshold).also { gridThreshold ->
                            if (itemCount > gridThreshold && rvLM.findFirstVisibleItemPosition() > (gridThreshold - 1)) rv.scrollToPosition(gridThreshold - 1)
                        }
                    } else {
                        if (rvLM is LinearLayoutManager && itemCount > threshold && rvLM.findFirstVisibleItemPosition() > (threshold - 1))
                            rv.scrollToPosition(threshold - 1)
                    }
                    // Posted so the smooth scroll to 0 runs after the current main-thread work,
                    // including any jump above.
                    rv.post { rv.smoothScrollToPosition(0) }
                }
            }
        }
    }
}
