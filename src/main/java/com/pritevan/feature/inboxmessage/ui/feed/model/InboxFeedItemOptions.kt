package com.pritevan.feature.inboxmessage.ui.feed.model

import java.io.Serializable

/** How each card looks: its title, description and call-to-action texts, and its background. */
class InboxFeedItemOptions(
    val title: TextSettings? = null,
    val description: TextSettings? = null,
    val cta: TextSettings? = null,
    val backgroundColor: Number? = null
) : Serializable
