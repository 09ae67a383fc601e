/*
 * Checks how PushNotificationsService routes each incoming push by its data keys, and what it does
 * with a new token. A push with mcID and title posts a notification, an inbox push sends a
 * package-scoped broadcast, and an inApp push starts InAppMessageActivity. Any other push is only
 * logged under the React Native Firebase tag. Each test builds a fresh service and reads the
 * results back through Robolectric shadows: posted notifications, started activities, broadcasts
 * and log lines.
 */
package com.seldebex.mobile.residentapp

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.pritevan.api.CordialApi
import com.pritevan.feature.inappmessage.InAppMessageActivity
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushNotificationsServiceTest : WithBackend() {


    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * create() runs the service's onCreate before the test calls its handlers, and each call
     * yields a new instance.
     */
    private fun service() = Robolectric.buildService(PushNotificationsService::class.java).create().get()

    /**
     * Every push carries message id "m1", which is why the forwarded log line in
     * otherPushGoesToReactNativeFirebaseOnly starts with "m1".
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage.Builder("123@fcm.googleapis.com")
        .setMessageId("m1").setData(data.toMap()).build()

    /**
     * An empty list here means the push or token was not handed to the React Native Firebase
     * handler.
     */
    private fun reactNativeFirebase() = ShadowLog.getLogsForTag("RNFirebaseMsgService").map { it.msg }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun sdkPushPostsNotificationThatOpensAppWithDeepLinkAndMcID() {
        service().onMessageReceived(push("mcID" to "mc-1", "title" to "Hello", "body" to "Pool is open", "deepLink" to "resident://pool"))
        val notification = notifications().single()
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pool is open", notification.extras.getString(Notification.EXTRA_TEXT))
        // The saved intent is the one wrapped by the notification's tap PendingIntent, so these
        // checks describe what a tap would launch.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_MAIN, tap.action)
        assertEquals(app.packageName, tap.`package`)
        assertEquals("resident://pool", tap.getStringExtra("deepLink"))
        assertEquals("mc-1", tap.getStringExtra("mcID"))
        // A push handled as an SDK push must not also be forwarded to JavaScript.
        assertTrue(reactNativeFirebase().isEmpty())
    }

    @Test
    fun inboxPushBroadcastsItsMcIDAndInAppPushShowsTheMessage() {
        val received = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter("NewInboxMessageBroadcastReceiverFilter"), Context.RECEIVER_NOT_EXPORTED)
        service().onMessageReceived(push("mcID" to "mc-2", "inbox" to "true"))
        // Broadcasts reach the receiver only once the main looper runs its queued work.
        ShadowLooper.idleMainLooper()
        assertEquals("mc-2", received.single().getBundleExtra("bundle")!!.getString("mcID"))
        assertEquals(app.packageName, received.single().`package`)
        // An inbox push is delivered only as a broadcast and posts no notification.
        assertTrue(notifications().isEmpty())

        service().onMessageReceived(push("mcID" to "mc-3", "inApp" to "<p>Welcome</p>"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(InAppMessageActivity::class.java.name, started.component!!.className)
        // The started intent is replayed into a real activity so the WebView content can be
        // inspected.
        val activity = Robolectric.buildActivity(InAppMessageActivity::class.java, started).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("<p>Welcome</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun otherPushGoesToReactNativeFirebaseOnly() {
        service().onMessageReceived(push("chat" to "hi"))
        // The log line has the message id, then the data map in its toString form.
        assertEquals(listOf("message to JS: m1 {chat=hi}"), reactNativeFirebase())
        assertTrue(notifications().isEmpty())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun newTokenGoesToReactNativeFirebaseThenIsStoredAndSent() {
        service().onNewToken("token-1")
        assertEquals(listOf("token to JS: token-1"), reactNativeFirebase())
        assertEquals("token-1", Preferences(app).getString(PreferenceKeys.PUSH_TOKEN))
        val deviceId = CordialApi().getDeviceIdentifier()
        // The token reaches the backend asynchronously, so the test polls until that device's
        // contact record holds it.
        waitUntil { backend.contacts[deviceId]?.optString("token") == "token-1" }
    }
}
