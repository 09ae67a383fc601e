/*
 * Key names for the SDK's stored values, such as the push token kept by processNewToken.
 */
package com.pritevan.storage.preferences

object PreferenceKeys {
    const val INBOX_MESSAGES_UNREAD_COUNT = "inbox_messages_unread_count"
    const val DEVICE_ID = "device_id"
    const val PUSH_TOKEN = "push_token"
    const val CONTACT_PRIMARY_KEY = "contact_primary_key"
    const val CURRENT_MC_ID = "current_mc_id"
}
