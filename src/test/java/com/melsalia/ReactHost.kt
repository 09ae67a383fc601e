package com.melsalia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

/**
 * Does React Native's part, and no more: the React context on the Robolectric application, the
 * module taken from the package, JS-only maps where the JS runtime's native ones would be, and a
 * JS instance whose event emitter records what is emitted. Close it to tear the module down, as
 * React Native does when its instance ends (a JS reload, say), and to end the native stand-in.
 */
class ReactHost : AutoCloseable {

    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val emitter: RCTDeviceEventEmitter = Mockito.mock(RCTDeviceEventEmitter::class.java)
    val module: CordialModule
    private val nativeMaps = Mockito.mockStatic(Arguments::class.java, Mockito.CALLS_REAL_METHODS)

    init {
        nativeMaps.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        nativeMaps.`when`<WritableArray> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    }

    init {
        val instance = Mockito.mock(CatalystInstance::class.java, Mockito.RETURNS_DEEP_STUBS)
        Mockito.`when`(instance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
        try {
            context.initializeWithInstance(instance)
            module = CordialPackage().createNativeModules(context).single() as CordialModule
        } catch (e: Throwable) {
            nativeMaps.close()
            throw e
        }
    }

    override fun close() {
        try {
            module.invalidate()
        } finally {
            nativeMaps.close()
        }
    }
}
