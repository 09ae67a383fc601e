/*
 * Runs the React Native module's bridge methods against the test backend, which starts with one
 * unread inbox entry, m1. Contact, event and inbox calls are made in turn inside a ReactHost that
 * is closed when the block ends. Promise and callback results are printed as they arrive. The test
 * waits for m1 to be read and for an event to reach the backend. It then sends a new-inbox
 * broadcast for m2 and prints each call recorded on the host's emitter, then the backend's
 * contacts and events.
 */
package examples

import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.melsalia.ReactHost
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Start of the React Native module: the backend stand-in, then React Native's part done by
 * ReactHost (context, module from the package, a JS instance that records events), and a few calls.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeExample : WithBackend() {


    /** Prints what a promise resolves with. */
    private fun promise(name: String): Promise = Mockito.mock(Promise::class.java) {
        // The answer given to the mock handles every method, so each call on the promise prints
        // its arguments, whichever method it is.
        println("$name resolved: ${it.arguments.toList()}")
        null
    }

    private fun callback(name: String) = Callback { args -> println("$name: ${args.toList()}") }

    @Test
    fun run() {
        backend.inbox.add(JSONObject().put("mcID", "m1").put("isRead", false)
            .put("previewData", JSONObject().put("title", "Gym closed Sunday")).put("content", "<p>Cleaning day.</p>"))
        ReactHost().use { host ->
            val module = host.module
            println("module name: ${module.name}")
            module.setContact("ann@example.com")
            module.upsertContact(JavaOnlyMap.of("firstName", "Ann"))
            module.getContactPrimaryKey(promise("getContactPrimaryKey"))
            module.getDeviceID(promise("getDeviceID"))
            module.sendCustomEvent("opened_app", JavaOnlyMap.of("screen", "home"))
            module.flushEvents()
            // Page and size are Doubles, as numbers are carried in React Native maps.
            module.fetchInboxMessages(JavaOnlyMap.of("page", 1.0, "size", 10.0), JavaOnlyMap(),
                callback("fetchInboxMessages onSuccess"), callback("fetchInboxMessages onFailure"))
            module.fetchInboxMessageContent("m1", callback("fetchInboxMessageContent onSuccess"),
                callback("fetchInboxMessageContent onFailure"))
            module.markInboxMessagesRead(JavaOnlyArray.of("m1"))
            waitUntil { backend.inbox[0].getBoolean("isRead") && backend.events.isNotEmpty() }

            val app = RuntimeEnvironment.getApplication()
            app.sendBroadcast(Intent("NewInboxMessageBroadcastReceiverFilter").setPackage(app.packageName)
                .putExtra("bundle", Bundle().apply { putString("mcID", "m2") }))
            // Delivers the broadcast queued on the main looper before the emitter is read.
            ShadowLooper.idleMainLooper()
            Mockito.mockingDetails(host.emitter).invocations.forEach { println("emitted to JS: ${it.arguments.toList()}") }
            println("backend contacts: ${backend.contacts.values}")
            println("backend events: ${backend.events}")
        }
    }
}
