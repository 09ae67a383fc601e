package com.pritevan.feature.inboxmessage.ui.feed.model

import java.io.Serializable

/** How the inbox feed screen looks; colours are ARGB ints. Null values keep the defaults. */
class InboxFeedOptions(
    val title: String? = null,
    val backgroundColor: Number? = null,
    val actionBarOptions: ActionBarOptions? = null,
    val itemOptions: InboxFeedItemOptions? = null
) : Serializable
