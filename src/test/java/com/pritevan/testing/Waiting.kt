package com.pritevan.testing

import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until condition holds, while the SDK's calls finish on their threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(5)
    }
    fail("condition not met in time")
}
