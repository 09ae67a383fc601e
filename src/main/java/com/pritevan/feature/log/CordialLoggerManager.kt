/*
 * Writes the SDK's info and error messages to Logcat under one tag.
 */
package com.pritevan.feature.log

import android.util.Log

object CordialLoggerManager {
    private const val TAG = "CordialSdk"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
