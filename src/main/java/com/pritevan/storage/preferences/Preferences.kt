package com.pritevan.storage.preferences

import android.content.Context

/** The SDK's values kept on the device, in its own shared preferences. */
class Preferences(context: Context) {

    private val sharedPreferences = context.getSharedPreferences("cordial_sdk", Context.MODE_PRIVATE)

    fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getString(key: String): String? = sharedPreferences.getString(key, null)

    /** A null value removes the key. */
    fun putString(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
