package com.pritevan.testing

import com.pritevan.backend.CordialBackendStub
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * Runs the backend stand-in for a class's tests on a free local port, with the app's base URL
 * setting pointed at it before the app starts.
 */
abstract class WithBackend {

    companion object {
        lateinit var backend: CordialBackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = CordialBackendStub()
            System.setProperty("cordial.baseUrl", backend.start())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.stop()
            System.clearProperty("cordial.baseUrl")
        }
    }
}
