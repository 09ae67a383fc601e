package com.pritevan.feature.inboxmessage.ui.feed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritevan.api.CordialApiConfiguration
import com.pritevan.api.CordialInboxMessageApi
import com.pritevan.api.internal.InternalInboxMessageApi
import com.pritevan.backend.CordialBackendStub
import com.pritevan.cordialsdk.R
import com.pritevan.feature.inboxmessage.InboxFeedMessage
import com.pritevan.feature.inboxmessage.InboxMessagePreviewData
import com.pritevan.feature.inboxmessage.getinboxmessages.model.InboxFilterParams
import com.pritevan.feature.inboxmessage.ui.feed.model.ActionBarOptions
import com.pritevan.feature.inboxmessage.ui.feed.model.InboxFeedOptions
import com.pritevan.network.CordialHttpClient
import com.pritevan.network.request.PageRequest
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InboxFeedActivityTest : WithBackend() {


    /**
     * Read through a getter, so each use returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        backend.inbox.clear()
        backend.requests.clear()
        // Drops the feed cached by an earlier fetch;
        // cachedFeedThenFirstPageShowsCardsWithTheirFieldsOnly checks what its own fetch leaves
        // here.
        InternalInboxMessageApi.cachedInboxFeed = null
        // emptyInboxDisabledFeatureAndErrorToast turns this off, so it is set back on before every
        // test.
        CordialApiConfiguration.getInstance().inboxMessageCenterEnabled = true
    }

    private fun message(id: String, isRead: Boolean = false, vararg preview: Pair<String, String>) =
        JSONObject().put("mcID", id).put("isRead", isRead)
            .put("previewData", JSONObject().apply { preview.forEach { put(it.first, it.second) } })

    /**
     * Adds a "Title <id>" title ahead of any extra pairs, so titled("a") has previewData {"title":
     * "Title a"}.
     */
    private fun titled(id: String, isRead: Boolean = false, vararg more: Pair<String, String>) =
        message(id, isRead, "title" to "Title $id", *more)

    /**
     * Options may be null. Both extras go inside a Bundle stored under "bundle", and setup runs
     * the activity through create, start and resume before it is returned.
     */
    private fun open(options: InboxFeedOptions? = null, reactNative: Boolean = false): InboxFeedActivity {
        val bundle = Bundle()
        bundle.putSerializable("inbox_feed_options", options)
        bundle.putBoolean("react_native", reactNative)
        val intent = Intent(app, InboxFeedActivity::class.java).putExtra("bundle", bundle)
        return Robolectric.buildActivity(InboxFeedActivity::class.java, intent).setup().get()
    }

    private fun InboxFeedActivity.list(): RecyclerView = findViewById(R.id.rv_inbox_messages)

    /**
     * Reads the adapter's message list rather than itemCount, so the footer spinner is not
     * counted.
     */
    private fun InboxFeedActivity.ids() = (list().adapter as InboxMessageAdapter).itemsList.map { it.mcID }

    /**
     * Lays the list out first so the holder exists; the !! throws if the position is not on screen
     * in the 800 px height.
     */
    private fun InboxFeedActivity.card(position: Int): View {
        layOut(list())
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
    }

    private fun pointAtStoppedBackend() {
        val down = CordialBackendStub()
        val url = down.start()
        down.stop()
        CordialApiConfiguration.getInstance().initialize(app, url)
    }

    private fun scrollToEnd(list: RecyclerView) {
        // The last adapter position may be the footer spinner; idling the looper for up to ten
        // seconds lets the smooth scroll run to its end.
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    }

    private fun firstVisible(list: RecyclerView) =
        (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun opensWithTitleAndColorsFromOptionsAndUpArrowCloses() {
        // The ARGB literals are Longs above Int range, so toInt keeps their bits as the negative
        // Int colors Android uses.
        val options = InboxFeedOptions("Messages", actionBarOptions = ActionBarOptions(0xFF112233.toInt(), 0xFFFFEE00.toInt()))
        val activity = open(options)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Messages", toolbar.title)
        assertEquals(0xFF112233.toInt(), (toolbar.background as ColorDrawable).color)
        // Toolbar exposes no title view, so the TextView is found among its children by its text.
        val titleView = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .filterIsInstance<TextView>().single { it.text == "Messages" }
        assertEquals(0xFFFFEE00.toInt(), titleView.currentTextColor)

        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)

        // Without options the title falls back to "Inbox".
        assertEquals("Inbox", open().findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun cachedFeedThenFirstPageShowsCardsWithTheirFieldsOnly() {
        // A first fetch fills the cache with "cached"; the inbox is then cleared so the screen's
        // first page holds only the next three messages.
        backend.inbox.add(titled("cached"))
        CordialInboxMessageApi().fetchInboxMessages(PageRequest(1, 10), InboxFilterParams(), {}, {})
        waitUntil { InternalInboxMessageApi.cachedInboxFeed != null }
        backend.inbox.clear()
        val image = File(app.filesDir, "card.png")
        // Writes a 4 by 4 PNG so the card's image can be checked by size once loaded.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.inbox.add(message("full", false, "title" to "Sale", "description" to "All week", "cta" to "Shop",
            "imagePath" to image.path))
        backend.inbox.add(titled("bare"))
        // A message with an empty previewData, kept in the cache but expected to get no card.
        backend.inbox.add(message("empty"))

        // Hold the SDK's calls so that the screen's first page is still loading.
        val hold = CountDownLatch(1)
        // The success callback blocks on the latch, and the screen opens while it is still held.
        CordialHttpClient.send("GET", "inbox/unread-count", null, { hold.await() }, {}, {})
        val activity = open()
        val adapter = activity.list().adapter as InboxMessageAdapter
        assertEquals(0, adapter.itemsList.size)
        assertEquals(1, adapter.itemCount) // the footer spinner
        hold.countDown()

        waitUntil { activity.ids() == listOf("full", "bare") }
        assertEquals(2, adapter.itemCount)
        val full = activity.card(0)
        assertEquals("Sale", full.findViewById<TextView>(R.id.tv_inbox_message_title).text)
        assertEquals("All week", full.findViewById<TextView>(R.id.tv_inbox_message_subtitle).text)
        assertEquals("Shop", full.findViewById<TextView>(R.id.tv_inbox_message_cta).text)
        val fullImage = full.findViewById<View>(R.id.iv_inbox_message_image) as android.widget.ImageView
        assertEquals(View.VISIBLE, fullImage.visibility)
        // The image decodes off the main thread, so the test waits for the bitmap instead of
        // reading it at once.
        waitUntil { (fullImage.drawable as? BitmapDrawable)?.bitmap?.width == 4 }
        assertEquals(4, (fullImage.drawable as BitmapDrawable).bitmap.height)
        val bare = activity.card(1)
        // A message with only a title hides the subtitle, CTA and image views instead of showing
        // them empty.
        assertEquals(View.VISIBLE, bare.findViewById<View>(R.id.tv_inbox_message_title).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.tv_inbox_message_subtitle).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.tv_inbox_message_cta).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.iv_inbox_message_image).visibility)
        // The cache keeps the whole page, "empty" included, though the list left it out.
        assertEquals(listOf("full", "bare", "empty"), InternalInboxMessageApi.cachedInboxFeed!!.map { it.mcID })
    }

    @Test
    fun aCardReusedAfterARefreshDoesNotShowTheImageOfItsOldMessage() {
        val image = File(app.filesDir, "old.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Ten read messages named prefix0 to prefix9 that all share imagePath, or all have no
        // image when it is null.
        fun messages(prefix: String, imagePath: String?) =
            (0..9).map { InboxFeedMessage("$prefix$it", true, InboxMessagePreviewData("T$it", null, null, null, imagePath, null)) }
        // Built directly with no options and a no-op click, to control exactly which holder is
        // reused.
        val adapter = InboxMessageAdapter(messages("old", image.path).toMutableList(), null) {}
        val list = RecyclerView(open()).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        layOut(list)
        // Scrolling to 9 binds a holder to old9, whose image load then starts.
        list.scrollToPosition(9)
        layOut(list)
        val last = list.findViewHolderForAdapterPosition(9)!!

        // Replaces all ten with three imageless messages, so old9's holder must be rebound to one
        // of them.
        adapter.updateItems(messages("new", null).take(3), true)
        list.scrollToPosition(0)
        layOut(list)
        // Confirms recycling handed old9's holder to position 0, which is the case the test is
        // about.
        assertSame(last, list.findViewHolderForAdapterPosition(0))
        ShadowLooper.idleMainLooper()
        // Gives a load still pending for old9's image time to finish, and the second idle delivers
        // it if it does.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The reused card is expected to hold a BitmapDrawable with no bitmap, not old9's image.
        assertNull((last.itemView.findViewById<android.widget.ImageView>(R.id.iv_inbox_message_image).drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun leavingWhileAPageLoadsDropsItsLateAnswer() {
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Records exceptions from any thread instead of letting them end the run; the old handler
        // is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        for (up in listOf(true, false)) {
            // Hold the SDK's calls until the screen is left.
            val started = CountDownLatch(1)
            val hold = CountDownLatch(1)
            CordialHttpClient.send("GET", "inbox/unread-count", null, { started.countDown(); hold.await() }, {}, {})
            // Waits until the blocking call is running, so the screen's calls are sent while it
            // holds.
            started.await()
            if (!up) pointAtStoppedBackend()
            val intent = Intent(app, InboxFeedActivity::class.java).putExtra("bundle", Bundle())
            // The screen is created and destroyed while its first page request is still held.
            Robolectric.buildActivity(InboxFeedActivity::class.java, intent).setup().pause().stop().destroy()
            // Drops toasts from before, so only one raised after release is caught.
            ShadowToast.reset()
            hold.countDown()
            var answered = false
            // The test takes an answer to this follow-up call, success or error, as the sign that
            // the held calls have run.
            CordialHttpClient.send("GET", "inbox/unread-count", null, {}, { answered = true }, { answered = true })
            waitUntil { answered }
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
            // A toast here would mean a late answer or error reached the destroyed screen.
            assertNull(ShadowToast.getLatestToast())
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(crash)
    }

    @Test
    fun morePagesLoadNearTheEndUntilTheLastPage() {
        (1..25).forEach { backend.inbox.add(titled("m$it", true)) }
        val activity = open()
        // The first page is expected to hold 10 messages; 25 messages then need pages of 10, 10
        // and 5.
        waitUntil { activity.ids().size == 10 }
        scrollToEnd(activity.list())
        waitUntil { activity.ids().size == 20 }
        scrollToEnd(activity.list())
        waitUntil { activity.ids().size == 25 }
        // One more scroll after the short last page must send no fourth request.
        scrollToEnd(activity.list())
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
        assertEquals((1..25).map { "m$it" }, activity.ids())
        // Takes the page number from each feed request, so "GET /inbox?page=2&..." gives 2;
        // exactly pages 1, 2 and 3 are expected.
        assertEquals(listOf(1, 2, 3), backend.requests.filter { it.startsWith("GET /inbox?") }
            .map { it.substringAfter("page=").substringBefore("&").toInt() })
    }

    @Test
    fun pullToRefreshReloadsFirstPageScrollsToTopAndFetchesUnreadCount() {
        (1..10).forEach { backend.inbox.add(titled("old$it", true)) }
        val activity = open()
        waitUntil { activity.ids().size == 10 }
        scrollToEnd(activity.list())
        assertTrue(firstVisible(activity.list()) > 0)

        backend.inbox.clear()
        (1..10).forEach { backend.inbox.add(titled("new$it", it > 3)) }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Reads SwipeRefreshLayout's private listener field by reflection so the refresh runs
        // without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner is expected off at once; the reload finishes later.
        assertFalse(refresh.isRefreshing)

        // A refresh must both replace the list and bring it back to the first row.
        waitUntil { activity.ids().firstOrNull() == "new1" && firstVisible(activity.list()) == 0 }
        assertEquals((1..10).map { "new$it" }, activity.ids())
        waitUntil { backend.requests.contains("GET /inbox/unread-count") }
        val preferences = Preferences(app)
        // The three unread are shown too and may be marked read already, so the count is 3 or less.
        waitUntil { preferences.getInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, -1) in 0..3 }
    }

    @Test
    fun cardsInViewAreMarkedReadOnceAndStoredCountNeverGoesBelowZero() {
        val preferences = Preferences(app)
        // Starts the stored count at 2 while three cards are unread: three decrements from 2 would
        // give -1, and the count must stop at 0.
        preferences.putInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, 2)
        backend.inbox.add(titled("a"))
        backend.inbox.add(titled("b"))
        backend.inbox.add(titled("c"))
        backend.inbox.add(titled("d", true))
        val activity = open()
        waitUntil { backend.inbox.all { it.getBoolean("isRead") } }
        // Scrolling away and back makes the cards come into view again, which must not mark them a
        // second time.
        activity.list().scrollBy(0, 1)
        activity.list().scrollBy(0, -1)
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
        // One POST for each of a, b and c; d was already read.
        assertEquals(3, backend.requests.count { it == "POST /inbox/read" })
        waitUntil { preferences.getInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, -1) == 0 }
    }

    @Test
    fun tapOpensDeepLinkOrShowsToastWithoutOne() {
        backend.inbox.add(titled("link", false, "deepLink" to "resident://offers/1"))
        backend.inbox.add(titled("nolink"))
        // Opened with react_native set to true.
        val activity = open(reactNative = true)
        waitUntil { activity.ids().size == 2 }

        // A card without a deep link shows a toast and leaves the screen open.
        activity.card(1).performClick()
        assertEquals("No deep link associated with this card", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A card with a deep link starts an ACTION_VIEW intent for that URI, and the feed
        // finishes.
        activity.card(0).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("resident://offers/1", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyInboxDisabledFeatureAndErrorToast() {
        val empty = open()
        val text = empty.findViewById<TextView>(R.id.tv_empty_inbox)
        waitUntil { text.visibility == View.VISIBLE }
        assertEquals("Your inbox is empty", text.text)
        // With no messages the list is hidden and the empty text shows instead.
        assertEquals(View.GONE, empty.list().visibility)

        backend.inbox.add(titled("a"))
        // With the center turned off, messages still load, yet the empty text shows the disabled
        // notice over them.
        CordialApiConfiguration.getInstance().inboxMessageCenterEnabled = false
        val disabled = open()
        waitUntil { disabled.ids().isNotEmpty() }
        val disabledText = disabled.findViewById<TextView>(R.id.tv_empty_inbox)
        assertEquals("The inbox is turned off", disabledText.text)
        assertEquals(View.VISIBLE, disabledText.visibility)

        pointAtStoppedBackend()
        ShadowToast.reset()
        open()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
    }
}
