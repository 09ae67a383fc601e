package com.zoho.salesiqembed.ktx

import android.app.Activity
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.text.DateFormat
import java.util.Date

/** Shows or hides the status and navigation bars; nothing without an activity. */
fun Activity?.changeStatusAndNavBarVisibility(visible: Boolean) {
    val window = this?.window ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (visible) {
        controller.show(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}

/** The time of day of a time in milliseconds, in the device's short form, such as "9:05 PM". */
fun formattedTime(time: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))

/** Sets the subtitle in the regular (normal weight) typeface. */
fun Toolbar.setSubTitleWithTypeface(subtitle: String) {
    this.subtitle = SpannableString(subtitle).apply {
        setSpan(StyleSpan(Typeface.NORMAL), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
