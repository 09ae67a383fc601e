/*
 * Tests RVScrollLoadHelper on real RecyclerViews of fixed-height rows in a Robolectric activity.
 * One helper is made with each test instance and counts its listener's calls in calls, so each
 * test starts from 0. Tests attach views to the helper, scroll them with smooth scrolls run to
 * their end, and check when the listener fires against the loading and has-more states. The two
 * companion functions, checkCanStartLoadingVertical and smoothScrollToTop, are tested on views
 * that were never added to the helper.
 */
package com.pritevan.util.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RVScrollLoadHelperTest {

    /**
     * JUnit builds a new instance per test, so this count never carries over between tests.
     */
    private var calls = 0
    private val helper = RVScrollLoadHelper(object : RVScrollLoadHelper.RVCloseToEndListener {
        override fun onRecyclerViewScrollCloseToEnd(recyclerView: RecyclerView) {
            calls++
        }
    }, 2)

    /** A list of [count] rows, 100 px each, shown in a 470 px high activity. */
    private fun list(count: Int): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(activity)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "row $position"
            }

            override fun getItemCount() = count
        }
        // Setting the list as content and idling the looper gives it its first layout before it is
        // returned.
        activity.setContentView(rv)
        ShadowLooper.idleMainLooper()
        return rv
    }

    private fun scrollTo(rv: RecyclerView, position: Int) {
        rv.smoothScrollToPosition(position)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    }

    private fun firstVisible(rv: RecyclerView) =
        (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun listenerHearsOnceWhenScrolledCloseToEnd() {
        val rv = list(30)
        helper.addRecyclerViews(rv)
        // Adding the same view twice must not make the listener fire twice.
        helper.addRecyclerViews(rv)
        scrollTo(rv, 10)
        // Row 10 is not yet close enough to the end of 30 rows.
        assertEquals(0, calls)
        scrollTo(rv, 29)
        assertEquals(1, calls)
        // A short scroll keeps the same first visible position: not new, so no second call.
        rv.smoothScrollBy(0, -20)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(1, calls)
    }

    @Test
    fun listenerSilentWhileLoadingOrWithoutMoreData() {
        val rv = list(30)
        helper.addRecyclerViews(rv)
        // While loading the listener stays silent even at the last row.
        helper.setIsLoadingState(rv, true)
        scrollTo(rv, 29)
        assertEquals(0, calls)

        helper.setIsLoadingState(rv, false)
        helper.setHasMoreDataState(rv, false)
        assertFalse(helper.getHasMoreDataState(rv))
        // Scrolling back to the top first makes reaching the end a new position again.
        scrollTo(rv, 0)
        scrollTo(rv, 29)
        assertEquals(0, calls)

        // Turning has-more back on makes the listener fire again on the next scroll to the end.
        helper.setHasMoreDataState(rv, true)
        scrollTo(rv, 0)
        scrollTo(rv, 29)
        assertEquals(1, calls)

        // A removed view no longer reaches the listener.
        helper.removeRecyclerView(rv)
        assertFalse(helper.isRecyclerViewAdded(rv))
        scrollTo(rv, 0)
        scrollTo(rv, 29)
        assertEquals(1, calls)
    }

    @Test
    fun checkCanStartLoadingVertical() {
        val long = list(30)
        // At the top of 30 rows loading may not start; after scrolling to row 15 it may.
        assertFalse(RVScrollLoadHelper.checkCanStartLoadingVertical(long))
        scrollTo(long, 15)
        assertTrue(RVScrollLoadHelper.checkCanStartLoadingVertical(long))
        // A single-row list may not start loading, while two rows may.
        assertFalse(RVScrollLoadHelper.checkCanStartLoadingVertical(list(1)))
        assertTrue(RVScrollLoadHelper.checkCanStartLoadingVertical(list(2)))
    }

    @Test
    fun smoothScrollToTopJumpsNearTopThenScrollsToFirstRow() {
        val rv = list(30)
        scrollTo(rv, 29)
        assertTrue(firstVisible(rv) > 7)
        RVScrollLoadHelper.smoothScrollToTop(rv)
        // Measures and lays out at the current size, so the jump is applied before the looper runs
        // the smooth scroll.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.bottom)
        // The jump lands on row 7; the smooth scroll then brings row 0 to the top.
        assertEquals(7, firstVisible(rv))
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(0, firstVisible(rv))
    }
}
