/*
 * Suspendable step that reports no chat by calling the callback with null.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat

internal class NullChatDeliverCoroutine(
    private val callback: (SalesIQChat?) -> Unit,
) {
    suspend operator fun invoke() {
        callback(null)
    }
}
