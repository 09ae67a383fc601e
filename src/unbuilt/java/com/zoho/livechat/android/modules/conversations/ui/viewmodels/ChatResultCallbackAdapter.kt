/*
 * Turns a single-chat callback into a completion call whose flag is true exactly when the chat is
 * non-null.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat

internal class ChatResultCallbackAdapter(
    private val onComplete: (Boolean, SalesIQChat?) -> Unit,
) : (SalesIQChat?) -> Unit {
    override fun invoke(chat: SalesIQChat?) {
        onComplete(chat != null, chat)
    }
}
