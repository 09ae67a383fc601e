package com.pritevan.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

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

    /** The resumed activity, if any; kept weakly. */
    val currentActivity: Activity?
        get() = resumedActivity?.get()
    private var resumedActivity: WeakReference<Activity>? = null

    fun initialize(context: Context, baseUrl: String) {
        this.context = context.applicationContext
        this.baseUrl = baseUrl
        (this.context as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity == activity) resumedActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private val instance = CordialApiConfiguration()

        @JvmStatic
        fun getInstance(): CordialApiConfiguration = instance
    }
}
