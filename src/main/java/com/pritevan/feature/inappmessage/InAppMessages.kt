/*
 * Keeps one process-wide list of held messages. display starts InAppMessageActivity with the HTML,
 * or adds the HTML to the list while delayed is true. showHeld clears the flag and shows the list
 * later.
 */
package com.pritevan.feature.inappmessage

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Shows in-app messages (HTML) at once, or holds them while the app asks for a delay. */
object InAppMessages {

    var delayed = false
    private val held = mutableListOf<String>()

    fun display(context: Context, html: String) {
        if (delayed) {
            held.add(html)
        } else {
            val intent = Intent(context, InAppMessageActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(InAppMessageActivity.HTML, html)
            context.startActivity(intent)
        }
    }

    fun showHeld(context: Context, delayMillis: Long) {
        delayed = false
        Handler(Looper.getMainLooper()).postDelayed({
            // The list is copied and cleared first, so a message that display holds again, because
            // delayed was set in the meantime, stays for the next showHeld.
            val messages = held.toList()
            held.clear()
            messages.forEach { display(context, it) }
        }, delayMillis)
    }
}
