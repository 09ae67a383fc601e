/*
 * Suspendable step that delivers the chat captured at construction to the callback when invoked.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat

internal class DeliverChatCoroutine(
    private val callback: (SalesIQChat?) -> Unit,
    private val chat: SalesIQChat,
) {
    suspend operator fun invoke() {
        callback(chat)
    }
}
