/*
 * Robolectric tests that drive the React Native module through a ReactHost against the backend
 * that WithBackend provides, and read back the contacts, carts, events, orders and inbox entries
 * it records. Backend requests land asynchronously, so tests poll with waitUntil. Promise getters
 * answer at once and are read through resolved. Each test starts with cleared inbox, events and
 * orders lists and a fresh host; contacts and carts are looked up by the device id that the module
 * reports.
 */
package com.melsalia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.google.firebase.messaging.RemoteMessage
import com.pritevan.feature.inappmessage.InAppMessageActivity
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import com.seldebex.mobile.residentapp.PushNotificationsService
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Robolectric supplies the Android framework, the main looper and the shadows these tests inspect.
 */
@RunWith(RobolectricTestRunner::class)
class CordialModuleTest : WithBackend() {


    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: ReactHost
    /**
     * A getter, so once host is replaced, calls reach the new host's module.
     */
    private val module get() = host.module

    @Before
    fun startHost() {
        // Only these three lists are cleared; contacts and carts are read by device id.
        listOf(backend.inbox, backend.events, backend.orders).forEach { it.clear() }
        // A fresh host, and so a fresh module, for each test; closeHost tears it down afterwards.
        host = ReactHost()
    }

    @After
    fun closeHost() = host.close()

    /** Resolves the promise through the module and gives back the one value it settled with. */
    private fun resolved(call: (Promise) -> Unit): Any? {
        val promise = mock(Promise::class.java)
        call(promise)
        // Captures the settled value whatever its type, null included.
        val value = ArgumentCaptor.forClass(Any::class.java)
        verify(promise).resolve(value.capture())
        // Fails on a reject or any second call, so a getter passes only by resolving exactly once,
        // synchronously.
        verifyNoMoreInteractions(promise)
        return value.value
    }

    /** A Callback that keeps the arguments of each call. */
    private class Recorder : Callback {
        /**
         * One entry per invocation, holding that call's arguments in order, so a content fetch
         * records a one-element list with the HTML.
         */
        val calls = mutableListOf<List<Any?>>()
        override fun invoke(vararg args: Any?) {
            calls.add(args.toList())
        }
    }

    /**
     * Read through the module, as JS would; contacts and carts are stored under this id.
     */
    private fun deviceId() = resolved { module.getDeviceID(it) } as String

    private fun contact() = backend.contacts[deviceId()]

    @Test
    fun contactIsSetUpsertedReadAndUnset() {
        module.setContact("ann@example.com")
        module.upsertContact(JavaOnlyMap.of("firstName", "Ann", "unit", "4B"))
        assertEquals("ann@example.com", resolved { module.getContactPrimaryKey(it) })
        // The primary key above is answered at once, but the upsert lands asynchronously, so the
        // test polls until the attribute appears.
        waitUntil { contact()?.optJSONObject("attributes")?.optString("unit") == "4B" }
        assertEquals("ann@example.com", contact()!!.getString("primaryKey"))
        assertEquals("Ann", contact()!!.getJSONObject("attributes").getString("firstName"))

        module.unsetContact()
        assertNull(resolved { module.getContactPrimaryKey(it) })
        // Unsetting must also drop the primary key from the backend's contact, not only from the
        // local read.
        waitUntil { contact()?.has("primaryKey") == false }
    }

    @Test
    fun customEventsQueueUntilFlushed() {
        module.setCurrentMcID("mc-1")
        module.sendCustomEvent("viewed_amenity", JavaOnlyMap.of("amenity", "pool"))
        module.sendCustomEvent("booked_amenity", null)
        module.upsertContact(JavaOnlyMap.of("seen", true))
        // The upsert is sent after both events. Once its result is visible and events is still
        // empty, the events were held back rather than sent.
        waitUntil { contact()?.has("attributes") == true }
        assertTrue(backend.events.isEmpty())

        module.flushEvents()
        // Flushing sends both, in the order they were sent, each carrying the current mcID.
        waitUntil { backend.events.size == 2 }
        assertEquals(listOf("viewed_amenity", "booked_amenity"), backend.events.map { it.getString("event") })
        assertEquals("pool", backend.events[0].getJSONObject("properties").getString("amenity"))
        assertEquals("mc-1", backend.events[0].getString("mcID"))
    }

    @Test
    fun cartIsReplacedOrderIsRecordedAndMissingFieldsThrow() {
        // Nested values come as plain maps and lists, as the native maps' toHashMap gives them.
        fun item(sku: String) = mapOf("productID" to "p-$sku", "name" to "Item $sku", "sku" to sku, "qty" to 2.0)
        module.upsertContactCart(JavaOnlyArray.from(listOf(item("a"), item("b"))))
        // The second upsert replaces the whole cart instead of adding to it, so only item c should
        // remain.
        module.upsertContactCart(JavaOnlyArray.from(listOf(item("c"))))
        module.sendContactOrder(JavaOnlyMap.of("orderID", "o-1", "status", "paid", "items", listOf(item("c"))))
        // Only the order is awaited; the cart requests made before it are taken to have landed by
        // then.
        waitUntil { backend.orders.size == 1 }
        val cart = backend.carts[deviceId()]!!
        assertEquals(1, cart.length())
        assertEquals("c", cart.getJSONObject(0).getString("sku"))
        // qty went in as the double 2.0 and comes back as the integer 2.
        assertEquals(2, cart.getJSONObject(0).getInt("qty"))
        val order = backend.orders[0].getJSONObject("order")
        assertEquals("o-1", order.getString("orderID"))
        assertEquals("c", order.getJSONArray("items").getJSONObject(0).getString("sku"))

        // The item lacks sku, so toCartItems throws before anything is sent.
        assertThrows(JSONException::class.java) {
            module.upsertContactCart(JavaOnlyArray.from(listOf(mapOf("productID" to "p", "name" to "n", "qty" to 1.0))))
        }
        // The order lacks status; the JSONException reaches the caller through sendContactOrder.
        assertThrows(JSONException::class.java) {
            module.sendContactOrder(JavaOnlyMap.of("orderID", "o-2", "items", listOf(item("a"))))
        }
    }

    @Test
    fun currentMcIDAndDeviceId() {
        module.setCurrentMcID("mc-42")
        assertEquals("mc-42", resolved { module.getCurrentMcID(it) })
        val first = deviceId()
        assertTrue(first.isNotEmpty())
        // The device id stays the same across reads.
        assertEquals(first, deviceId())
    }

    @Test
    fun inAppMessageIsHeldWhileDelayedThenShownAfterTheDelay() {
        // While showing is delayed, an in-app push is held, and no activity starts when it
        // arrives.
        module.inAppMessageShowDelayed()
        val service = Robolectric.buildService(PushNotificationsService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com")
            .setData(mapOf("mcID" to "mc-5", "inApp" to "<p>Hi</p>")).build())
        assertNull(shadowOf(app).nextStartedActivity)

        // The main looper is advanced 499 ms and then 1 ms, so the message appears exactly at the
        // 500 ms delay and not before.
        module.inAppMessageShow(500.0)
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(InAppMessageActivity::class.java.name, started.component!!.className)
        // The held HTML reaches the in-app activity unchanged as its html extra.
        assertEquals("<p>Hi</p>", started.getStringExtra("html"))
    }

    @Test
    fun deepLinksSetTheMcIDReportTheOpenAndOpenThePushLink() {
        // The link's mcID query parameter becomes the current mcID, and a deep_link_open event
        // with the full URL is reported.
        module.processDeepLink("resident://offers/7?mcID=mc-7")
        assertEquals("mc-7", resolved { module.getCurrentMcID(it) })
        waitUntil { backend.events.any { it.getString("event") == "deep_link_open" } }
        // single() also checks that exactly one event was sent.
        assertEquals("resident://offers/7?mcID=mc-7",
            backend.events.single().getJSONObject("properties").getString("url"))

        val pushIntent = Intent(app, AppCompatActivity::class.java)
            .putExtra("deepLink", "resident://packages").putExtra("mcID", "mc-8")
        // onHostResume makes this activity the current one; its intent carries the extras that a
        // push tap would.
        host.context.onHostResume(Robolectric.buildActivity(AppCompatActivity::class.java, pushIntent).setup().get())
        module.processPushNotificationDeepLink()
        val opened = shadowOf(app).nextStartedActivity
        // Opening the push's link starts an ACTION_VIEW intent on that URL.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("resident://packages", opened.dataString)
        assertEquals("mc-8", resolved { module.getCurrentMcID(it) })

        // A current activity without push extras: the call must start nothing.
        host.context.onHostResume(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        module.processPushNotificationDeepLink()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pushPermissionIsAskedOnTheCurrentActivityAndItsStatusSent() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // setup() has resumed the activity, and the permission request is expected on it.
        module.requestPushNotificationsPermission(JavaOnlyMap())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // Feeding a denial back makes the SDK record an opt-out status on the contact.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { contact()?.optString("status") == "opt-out" }
    }

    @Test
    fun inboxCallsReachTheBackendAndEachCallbackPairFiresOnce() {
        (1..3).forEach { backend.inbox.add(JSONObject().put("mcID", "m$it").put("isRead", it == 2)
            .put("previewData", JSONObject().put("title", "T$it")).put("content", "<p>Body $it</p>")) }
        val success = Recorder()
        val failure = Recorder()
        // Of three messages only m2 is read, so the unread filter leaves m1 and m3. With size 1,
        // page 1 holds m1 and last is 2.
        module.fetchInboxMessages(JavaOnlyMap.of("page", 1.0, "size", 1.0), JavaOnlyMap.of("isRead", false), success, failure)
        waitUntil { success.calls.isNotEmpty() }
        val page = success.calls.single().single() as JavaOnlyMap
        assertEquals(1, page.getInt("current"))
        assertEquals(2, page.getInt("last"))
        val message = page.getArray("content")!!.getMap(0)!!
        assertEquals("m1", message.getString("mcID"))
        assertEquals("T1", message.getMap("previewData")!!.getString("title"))

        module.fetchInboxMessageContent("m3", success, failure)
        // An unknown mcID makes the fetch fail with the backend's error text.
        module.fetchInboxMessageContent("nope", success, failure)
        waitUntil { failure.calls.isNotEmpty() }
        // calls[0] is the page and calls[1] is the content of m3.
        assertEquals(listOf("<p>Body 3</p>"), success.calls[1])
        assertEquals(listOf(listOf("No inbox message nope")), failure.calls)
        // Two success calls in all shows that the failing fetch did not call success as well.
        assertEquals(2, success.calls.size)

        module.markInboxMessagesRead(JavaOnlyArray.of("m1", "m3"))
        module.markInboxMessagesUnread(JavaOnlyArray.of("m2"))
        module.deleteInboxMessage("m3")
        module.sendInboxMessageReadEvent("m1")
        // The read event is sent last, so once it is seen the mark and delete calls are taken to
        // have landed: m3 is gone, m1 is read and m2 unread.
        waitUntil { backend.events.isNotEmpty() }
        assertEquals(listOf("m1" to true, "m2" to false), backend.inbox.map { it.getString("mcID") to it.getBoolean("isRead") })
        assertEquals("inbox_message_read", backend.events.single().getString("event"))
        assertEquals("m1", backend.events.single().getJSONObject("properties").getString("mcID"))
    }

    @Test
    fun newInboxMessageBroadcastBecomesJsEventAndMalformedOnesAreDropped() {
        // The broadcast is scoped to this package, as the notification service sends it, and the
        // main looper is idled so the receiver runs before the next check.
        fun broadcast(intent: Intent) {
            app.sendBroadcast(intent.setPackage(app.packageName))
            ShadowLooper.idleMainLooper()
        }
        val action = "NewInboxMessageBroadcastReceiverFilter"
        broadcast(Intent(action))
        broadcast(Intent(action).putExtra("other", 1))
        broadcast(Intent(action).putExtra("bundle", Bundle()))
        // No extras, an unrelated extra, and a bundle without mcID: none of them reaches JS.
        verifyNoInteractions(host.emitter)

        broadcast(Intent(action).putExtra("bundle", Bundle().apply { putString("mcID", "mc-9") }))
        // A bundle with an mcID becomes exactly one event that carries that mcID.
        verify(host.emitter).emit("inboxMessageReceived", JavaOnlyMap.of("mcID", "mc-9"))
        verifyNoMoreInteractions(host.emitter)

        // A JS reload tears the module down and builds a new one: only the new one emits.
        val old = host.emitter
        host.close()
        host = ReactHost()
        broadcast(Intent(action).putExtra("bundle", Bundle().apply { putString("mcID", "mc-10") }))
        verify(host.emitter).emit("inboxMessageReceived", JavaOnlyMap.of("mcID", "mc-10"))
        // The old emitter got nothing, so the closed module no longer emits.
        verifyNoMoreInteractions(old)
    }
}
