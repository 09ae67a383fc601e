package com.seldebex.mobile.residentapp

import android.app.Application
import com.pritevan.api.CordialApiConfiguration

/**
 * The app's start: it initialises the SDK from the app's settings. The system property
 * cordial.baseUrl, where set, points the SDK at another backend (runs point it at this machine).
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val baseUrl = System.getProperty("cordial.baseUrl") ?: getString(R.string.cordial_base_url)
        CordialApiConfiguration.getInstance().initialize(this, baseUrl)
    }
}
