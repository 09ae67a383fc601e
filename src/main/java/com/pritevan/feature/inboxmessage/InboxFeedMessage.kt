package com.pritevan.feature.inboxmessage

/** An inbox message as the feed lists it: its id, whether it was read, and its card's content. */
data class InboxFeedMessage(val mcID: String, val isRead: Boolean, val previewData: InboxMessagePreviewData?)
