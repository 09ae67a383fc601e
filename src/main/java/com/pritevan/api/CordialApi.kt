package com.pritevan.api

import android.content.Intent
import android.net.Uri
import com.pritevan.feature.inappmessage.InAppMessages
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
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

    /** In-app messages that arrive from now on are held until inAppMessageShow. */
    fun inAppMessageShowDelayed() {
        InAppMessages.delayed = true
    }

    /** Ends the hold, and shows the held in-app messages after delayMillis. */
    fun inAppMessageShow(delayMillis: Long) {
        InAppMessages.showHeld(CordialApiConfiguration.getInstance().context, delayMillis)
    }
}
