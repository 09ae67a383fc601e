/*
 * Shows a toast with the application kept by MobilistenInitProvider; with none kept, it shows
 * nothing.
 */
package com.zoho.livechat.android.utils

import android.widget.Toast
import com.zoho.livechat.android.provider.MobilistenInitProvider

object MobilistenUtil {

    @JvmStatic
    fun showToast(message: String, duration: Int) {
        MobilistenInitProvider.application()?.let { Toast.makeText(it, message, duration).show() }
    }
}
