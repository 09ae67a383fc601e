package com.pritevan.feature.inboxmessage.ui.feed.model

import android.util.TypedValue
import android.widget.TextView

/** Applies the settings that are given; null ones leave the view as it is. */
fun TextView.setTextSettings(settings: TextSettings?) {
    settings?.color?.let { setTextColor(it.toInt()) }
    settings?.size?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
}
