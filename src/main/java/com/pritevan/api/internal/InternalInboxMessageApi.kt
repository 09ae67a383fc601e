package com.pritevan.api.internal

import com.pritevan.feature.inboxmessage.InboxFeedMessage
import com.pritevan.feature.log.CordialLoggerManager
import com.pritevan.network.CordialHttpClient
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import org.json.JSONObject

class InternalInboxMessageApi {

    /** Hands over the first page last fetched in this process, or null before any. */
    fun getCachedInboxFeed(callback: (List<InboxFeedMessage>?) -> Unit) {
        callback(cachedInboxFeed)
    }

    /** Stores the backend's count of unread inbox messages. */
    fun fetchUnreadInboxMessagesCount(preferences: Preferences) {
        CordialHttpClient.send("GET", "inbox/unread-count", null, { JSONObject(it).getInt("count") }, { count ->
            preferences.putInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, count)
        }, CordialLoggerManager::error)
    }

    companion object {
        @Volatile
        var cachedInboxFeed: List<InboxFeedMessage>? = null
    }
}
