/*
 * Loads the HTML passed in its extra into a WebView that fills the activity.
 */
package com.pritevan.feature.inappmessage

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Shows one in-app message's HTML, full screen. */
class InAppMessageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // A missing extra shows an empty page.
        webView.loadDataWithBaseURL(null, intent.getStringExtra(HTML) ?: "", "text/html", "UTF-8", null)
        setContentView(webView)
    }

    companion object {
        const val HTML = "html"
    }
}
