/*
 * Sets the connection state to not connecting, waits six seconds, then sets it back to connecting.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import chatui.ChatUiHelper
import kotlinx.coroutines.delay

internal class ProgressDelayCoroutine {
    suspend operator fun invoke() {
        ChatUiHelper.updateConnectionState(isConnecting = false)
        // If the coroutine is cancelled during this wait, the second update never runs and the
        // state stays not connecting.
        delay(6000L)
        ChatUiHelper.updateConnectionState(isConnecting = true)
    }
}
