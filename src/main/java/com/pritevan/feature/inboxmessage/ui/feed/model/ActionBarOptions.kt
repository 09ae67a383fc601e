/*
 * Colours, as numbers, of the feed's action bar background and title.
 */
package com.pritevan.feature.inboxmessage.ui.feed.model

import java.io.Serializable

class ActionBarOptions(val backgroundColor: Number? = null, val titleColor: Number? = null) : Serializable
