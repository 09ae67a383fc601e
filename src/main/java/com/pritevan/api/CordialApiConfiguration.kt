package com.pritevan.api

import android.content.Context

/**
 * The SDK's settings, one instance per process. The app calls initialize once, from its
 * Application, before any other SDK call.
 */
class CordialApiConfiguration private constructor() {

    lateinit var context: Context
        private set

    /** Base URL of the SDK's backend. */
    var baseUrl: String = ""
        private set

    /** When false, the inbox feed shows only the disabled-feature text. */
    var inboxMessageCenterEnabled: Boolean = true

    fun initialize(context: Context, baseUrl: String) {
        this.context = context.applicationContext
        this.baseUrl = baseUrl
    }

    companion object {
        private val instance = CordialApiConfiguration()

        @JvmStatic
        fun getInstance(): CordialApiConfiguration = instance
    }
}
