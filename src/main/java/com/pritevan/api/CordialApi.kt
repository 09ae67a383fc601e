package com.pritevan.api

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pritevan.feature.ecommerce.CartItem
import com.pritevan.feature.ecommerce.Order
import com.pritevan.feature.inappmessage.InAppMessages
import com.pritevan.network.CordialHttpClient
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class CordialApi {

    private val preferences get() = Preferences(CordialApiConfiguration.getInstance().context)

    /** Opens the deep link in whatever activity handles it. */
    fun openDeepLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        CordialApiConfiguration.getInstance().context.startActivity(intent)
    }

    /** This install's id, made on first use and kept. */
    fun getDeviceIdentifier(): String =
        preferences.getString(PreferenceKeys.DEVICE_ID)
            ?: UUID.randomUUID().toString().also { preferences.putString(PreferenceKeys.DEVICE_ID, it) }

    fun setContact(primaryKey: String) {
        preferences.putString(PreferenceKeys.CONTACT_PRIMARY_KEY, primaryKey)
        CordialHttpClient.send("POST", "contacts", contact())
    }

    /** Forgets the contact; the device goes on without one. */
    fun unsetContact() {
        preferences.putString(PreferenceKeys.CONTACT_PRIMARY_KEY, null)
        CordialHttpClient.send("POST", "contacts/unset", contact())
    }

    fun upsertContact(attributes: Map<String, Any?>) {
        CordialHttpClient.send("POST", "contacts", contact().put("attributes", JSONObject(attributes)))
    }

    fun getContactPrimaryKey(): String? = preferences.getString(PreferenceKeys.CONTACT_PRIMARY_KEY)

    fun setCurrentMcID(mcID: String?) {
        preferences.putString(PreferenceKeys.CURRENT_MC_ID, mcID)
    }

    fun getCurrentMcID(): String? = preferences.getString(PreferenceKeys.CURRENT_MC_ID)

    /** Queues the event, with the current mcID, until flushEvents. */
    fun sendCustomEvent(name: String, properties: Map<String, Any?>?) {
        val event = contact().put("event", name).put("properties", JSONObject(properties ?: emptyMap<String, Any?>()))
            .put("mcID", getCurrentMcID()).put("timestamp", System.currentTimeMillis())
        synchronized(events) { events.add(event) }
    }

    /** Sends the queued events, if any, in one call. */
    fun flushEvents() {
        val batch = synchronized(events) { JSONArray(events).also { events.clear() } }
        if (batch.length() > 0) CordialHttpClient.send("POST", "events", batch)
    }

    /** Replaces the contact's cart with these items. */
    fun upsertContactCart(items: List<CartItem>) {
        CordialHttpClient.send("POST", "cart", contact().put("items", JSONArray(items.map { it.toJson() })))
    }

    fun sendContactOrder(order: Order) {
        CordialHttpClient.send("POST", "orders", contact().put("order", order.toJson()))
    }

    /** Takes the link's mcID, if it carries one, as the current one, and reports the open. */
    fun processDeepLink(url: String) {
        Uri.parse(url).getQueryParameter("mcID")?.let { setCurrentMcID(it) }
        sendCustomEvent("deep_link_open", mapOf("url" to url))
        flushEvents()
    }

    /**
     * Asks the current activity for the notification permission and sends the resulting push
     * status. Before Android 13 there is nothing to ask: the status is whether notifications are on.
     */
    fun requestPushNotificationsPermission() {
        val configuration = CordialApiConfiguration.getInstance()
        val activity = configuration.currentActivity as? ComponentActivity ?: return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            sendPushStatus(NotificationManagerCompat.from(activity).areNotificationsEnabled())
            return
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            sendPushStatus(true)
            return
        }
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register("push_permission", ActivityResultContracts.RequestPermission()) {
            launcher?.unregister()
            sendPushStatus(it)
        }
        launcher.launch(permission)
    }

    /** In-app messages that arrive from now on are held until inAppMessageShow. */
    fun inAppMessageShowDelayed() {
        InAppMessages.delayed = true
    }

    /** Ends the hold, and shows the held in-app messages after delayMillis. */
    fun inAppMessageShow(delayMillis: Long) {
        InAppMessages.showHeld(CordialApiConfiguration.getInstance().context, delayMillis)
    }

    private fun sendPushStatus(granted: Boolean) {
        CordialHttpClient.send("POST", "contacts", contact().put("status", if (granted) "opt-in" else "opt-out"))
    }

    /** Who the backend is told about: this install and its contact, if one is set. */
    private fun contact(): JSONObject =
        JSONObject().put("deviceId", getDeviceIdentifier()).put("primaryKey", getContactPrimaryKey())

    companion object {
        private val events = mutableListOf<JSONObject>()
    }
}
