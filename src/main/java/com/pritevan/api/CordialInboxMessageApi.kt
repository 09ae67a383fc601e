/*
 * Maps inbox operations to HTTP requests: paged fetching, read and unread marking, content
 * fetching and deletion. Each response body is parsed in a lambda that is handed to the client
 * along with the caller's callbacks. A fetch of the first page with no read filter also stores its
 * messages in InternalInboxMessageApi's shared field, which getCachedInboxFeed returns. The read
 * event goes through CordialApi's event queue and is flushed at once.
 */
package com.pritevan.api

import android.net.Uri
import com.pritevan.api.internal.InternalInboxMessageApi
import com.pritevan.feature.inboxmessage.InboxFeedMessage
import com.pritevan.feature.inboxmessage.InboxMessagePreviewData
import com.pritevan.feature.inboxmessage.getinboxmessages.model.InboxFilterParams
import com.pritevan.network.CordialHttpClient
import com.pritevan.network.request.Page
import com.pritevan.network.request.PageRequest
import org.json.JSONArray
import org.json.JSONObject

class CordialInboxMessageApi {

    /** Fetches one page of the contact's inbox. A first page with no filter becomes the cached feed. */
    fun fetchInboxMessages(
        pageRequest: PageRequest, inboxFilterParams: InboxFilterParams,
        onSuccess: (Page) -> Unit, onFailure: (String) -> Unit
    ) {
        val page = pageRequest.page
        // Page 2, size 10 and isRead false give inbox?page=2&size=10&isRead=false; a null isRead
        // adds nothing.
        var path = "inbox?page=$page&size=${pageRequest.size}"
        inboxFilterParams.isRead?.let { path += "&isRead=$it" }
        CordialHttpClient.send("GET", path, null, { body ->
            val json = JSONObject(body)
            val content = json.getJSONArray("content")
            val messages = (0 until content.length()).map { toInboxFeedMessage(content.getJSONObject(it)) }
            // A filtered fetch or a later page leaves the cached feed as it was.
            if (page == 1 && inboxFilterParams.isRead == null) {
                InternalInboxMessageApi.cachedInboxFeed = messages
            }
            Page(json.getInt("current"), json.getInt("last"), messages)
        }, onSuccess, onFailure)
    }

    fun markInboxMessagesRead(mcIDs: List<String>) {
        CordialHttpClient.send("POST", "inbox/read", JSONObject().put("mcIDs", JSONArray(mcIDs)))
    }

    fun markInboxMessagesUnread(mcIDs: List<String>) {
        CordialHttpClient.send("POST", "inbox/unread", JSONObject().put("mcIDs", JSONArray(mcIDs)))
    }

    /** The message's full content; an unknown mcID ends in onFailure. */
    fun fetchInboxMessageContent(mcID: String, onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        // Uri.encode keeps an mcID in one path segment, so a/b is sent as a%2Fb.
        CordialHttpClient.send("GET", "inbox/" + Uri.encode(mcID), null, { JSONObject(it).getString("content") }, onSuccess, onFailure)
    }

    fun deleteInboxMessage(mcID: String) {
        CordialHttpClient.send("DELETE", "inbox/" + Uri.encode(mcID))
    }

    /** Reports at once that the contact read the message. */
    fun sendInboxMessageReadEvent(mcID: String) {
        // The event queue is shared by every CordialApi, so this flush also sends events queued
        // earlier elsewhere.
        val api = CordialApi()
        api.sendCustomEvent("inbox_message_read", mapOf("mcID" to mcID))
        api.flushEvents()
    }

    private fun toInboxFeedMessage(json: JSONObject): InboxFeedMessage {
        val preview = json.optJSONObject("previewData")?.let {
            InboxMessagePreviewData(
                it.stringOrNull("title"), it.stringOrNull("description"), it.stringOrNull("cta"),
                it.stringOrNull("imageUrl"), it.stringOrNull("imagePath"), it.stringOrNull("deepLink")
            )
        }
        // A missing isRead reads as false; a missing mcID throws.
        return InboxFeedMessage(json.getString("mcID"), json.optBoolean("isRead"), preview)
    }

    /**
     * isNull covers both an absent key and a JSON null, so neither one reaches getString.
     */
    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)
}
