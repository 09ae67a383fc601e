package com.pritevan.feature.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.pritevan.api.CordialApi
import com.pritevan.feature.inappmessage.InAppMessages
import com.pritevan.network.CordialHttpClient
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import org.json.JSONObject

/**
 * Handles the pushes of the SDK's backend. Their data carries mcID, and may carry title and body
 * (a notification), deepLink (opened from it), inbox = "true" (a new inbox message) and inApp (an
 * in-app message's HTML).
 */
class CordialNotificationProcessService {

    fun isCordialMessage(message: RemoteMessage): Boolean = message.data.containsKey(MC_ID)

    fun processMessage(context: Context, message: RemoteMessage) {
        val data = message.data
        val mcID = data[MC_ID] ?: return
        if (data["title"] != null || data["body"] != null) {
            showNotification(context, mcID, data)
        }
        if (data["inbox"] == "true") {
            val bundle = Bundle()
            bundle.putString(MC_ID, mcID)
            context.sendBroadcast(Intent(NEW_INBOX_MESSAGE).setPackage(context.packageName).putExtra("bundle", bundle))
        }
        data["inApp"]?.let { InAppMessages.display(context, it) }
    }

    /** Keeps the token and sends it to the backend with this install's id. */
    fun processNewToken(context: Context, token: String) {
        Preferences(context).putString(PreferenceKeys.PUSH_TOKEN, token)
        val contact = JSONObject().put("deviceId", CordialApi().getDeviceIdentifier()).put("token", token)
        CordialHttpClient.send("POST", "contacts", contact)
    }

    /** Its tap opens the app's launcher activity with the push's deep link and mcID as extras. */
    private fun showNotification(context: Context, mcID: String, data: Map<String, String>) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Notifications").build()
        )
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MC_ID, mcID).putExtra(DEEP_LINK, data[DEEP_LINK])
        val tap = PendingIntent.getActivity(
            context, mcID.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(mcID.hashCode(), notification)
    }

    companion object {
        const val MC_ID = "mcID"
        const val DEEP_LINK = "deepLink"
        const val NEW_INBOX_MESSAGE = "NewInboxMessageBroadcastReceiverFilter"
        private const val CHANNEL_ID = "cordial_notifications"
    }
}
