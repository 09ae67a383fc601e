package com.pritevan.api

import android.content.Intent
import android.net.Uri

class CordialApi {

    /** Opens the deep link in whatever activity handles it. */
    fun openDeepLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        CordialApiConfiguration.getInstance().context.startActivity(intent)
    }
}
