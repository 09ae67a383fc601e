package state

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll-load state of one RecyclerView. Two states are equal when they hold the same view.
 */
class RecyclerViewState(val recyclerView: RecyclerView) {
    var isLoading: Boolean = false
    var hasMoreData: Boolean = true

    override fun equals(other: Any?): Boolean = other is RecyclerViewState && other.recyclerView == recyclerView

    override fun hashCode(): Int = recyclerView.hashCode()
}
