/*
 * Forwards a chat result to the wrapped callback and ignores the triggered-chat flag.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat

internal class ChatUpdateCallback(
    private val callback: (SalesIQChat?) -> Unit,
    private val model: PreChatFormViewModel,
) : (Boolean, SalesIQChat?) -> Unit {
    override fun invoke(isTriggeredChat: Boolean, chatPair: SalesIQChat?) {
        callback(chatPair)
        // Chat ids are updated only after the callback has run, and only for a non-null chat.
        chatPair?.let {
            model.updateChatIds(it.chid, it.convID, true)
        }
    }
}
