package com.pritevan.feature.inboxmessage

/** What a message's card shows; imagePath is a local file and wins over imageUrl. */
data class InboxMessagePreviewData(
    val title: String?,
    val description: String?,
    val cta: String?,
    val imageUrl: String?,
    val imagePath: String?,
    val deepLink: String?
)
