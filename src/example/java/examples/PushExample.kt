/*
 * Feeds the push service four data-only messages by calling it directly, as the messaging library
 * would, and prints what each one causes. A runtime receiver that is not exported prints the mcID
 * of every new-inbox broadcast. After each push the main looper is drained and any started
 * activity is printed. The test then hands the service a new token and waits until a backend
 * contact carries it. Last it prints every posted notification with the mcID and deepLink its tap
 * would deliver, the service's log lines under one tag, and the backend contacts.
 */
package examples

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.firebase.messaging.RemoteMessage
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import com.seldebex.mobile.residentapp.PushNotificationsService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Start of the push service: Firebase's part done by hand, with pushes of our own. */
@RunWith(RobolectricTestRunner::class)
class PushExample : WithBackend() {


    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                println("broadcast ${intent.action}: mcID ${intent.getBundleExtra("bundle")?.getString("mcID")}")
            }
        }, IntentFilter("NewInboxMessageBroadcastReceiverFilter"), Context.RECEIVER_NOT_EXPORTED)
        val service = Robolectric.buildService(PushNotificationsService::class.java).create().get()
        val pushes = listOf(
            mapOf("mcID" to "mc-1", "title" to "Package arrived", "body" to "Pick it up at the desk", "deepLink" to "resident://packages"),
            mapOf("mcID" to "mc-2", "title" to "New message", "body" to "Open your inbox", "inbox" to "true"),
            mapOf("mcID" to "mc-3", "inApp" to "<h1>Rooftop party tonight</h1>"),
            mapOf("chat" to "hello from another sender"),
        )
        for ((i, data) in pushes.withIndex()) {
            println("push $data")
            // Message ids run p0 to p3 in push order.
            service.onMessageReceived(RemoteMessage.Builder("123@fcm.googleapis.com").setMessageId("p$i").setData(data).build())
            ShadowLooper.idleMainLooper()
            // Each call takes the next started activity off the shadow's queue, so a push that
            // starts nothing prints nothing.
            shadowOf(app).nextStartedActivity?.let { println("  started ${it.component?.shortClassName}: ${it.extras}") }
        }
        service.onNewToken("token-abc")
        waitUntil { backend.contacts.values.any { it.optString("token") == "token-abc" } }

        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            // The pending intent's saved intent is what a tap on the notification would send.
            val tap = shadowOf(n.contentIntent).savedIntent
            println("notification '${n.extras.getString(Notification.EXTRA_TITLE)}' / '${n.extras.getString(Notification.EXTRA_TEXT)}'" +
                " tap: mcID ${tap.getStringExtra("mcID")} deepLink ${tap.getStringExtra("deepLink")}")
        }
        ShadowLog.getLogsForTag("RNFirebaseMsgService").forEach { println("React Native Firebase: ${it.msg}") }
        println("backend contacts: ${backend.contacts.values}")
    }
}
