/*
 * Confirmation step for a chat. A true result continues the chat through the view model's
 * proceedChat with the captured context, chat, message and list. A false result does nothing, so
 * this class calls neither handler.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import android.content.Context
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal class ConfirmedChatCallback(
    private val model: PreChatFormViewModel,
    private val context: Context?,
    private val chat: SalesIQChat,
    private val message: Message?,
    private val list: List<Message>?,
    private val onResult: (SalesIQChat?) -> Unit,
    private val onError: (SalesIQChat?) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            // onError is wrapped in a ChatForwardCallback before it goes in as the error path,
            // while onResult is passed as is.
            model.proceedChat(
                context,
                chat,
                message,
                list,
                ChatForwardCallback(onError),
                onResult,
            )
        }
    }
}
