package com.pritevan.feature.inboxmessage.ui.feed.model

import java.io.Serializable

/** A text's colour (ARGB) and size (sp). */
class TextSettings(val color: Number? = null, val size: Number? = null) : Serializable
