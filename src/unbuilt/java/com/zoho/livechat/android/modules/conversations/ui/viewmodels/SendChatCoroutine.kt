/*
 * Starts a new chat conversation for a prepared chat and reports the outcome through onComplete.
 * The given message, if any, and the conversation are synced locally first, and then
 * startNewConversation is called. On success, the stored chat is reported. On failure, the local
 * conversation is deleted, and the error code decides between continuing after an app status
 * change and reporting failure. Each branch ends in a notifyResult call or a hand-off to
 * continueChatOnStatusChange.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import android.content.Context
import appstatus.AppStatus
import channel.ConversationChannel
import chatsession.ChatSessionHelper
import chattype.ChatType
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import errors.ErrorCodes
import extensions.orFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import results.SalesIQResult
import sessionstore.SessionProvider
import strings.StringUtils

internal class SendChatCoroutine(
    private val chat: SalesIQChat,
    private val message: Message?,
    private val model: PreChatFormViewModel,
    private val onComplete: (Boolean, SalesIQChat?) -> Unit,
    private val list: List<Message>?,
    private val context: Context?,
    private val onError: (SalesIQChat?) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without a department id, nothing is synced or sent, and failure is reported with no
        // chat.
        val deptId = chat.deptid ?: return PreChatFormViewModel.notifyResult(onComplete, false, null)

        message?.let {
            model.syncMessageUseCase.invoke(it)
        }
        ConversationProvider.syncConversation(chat = chat)

        val startNewConversation = model.startNewConversation

        // The question text is the given message's content. Failing that, it is the content of the
        // first stored Question message for this chat, and failing that, an empty string. A
        // freshly generated id goes in as the last argument.
        val result = startNewConversation.invoke(
            chat.convID,
            message?.content ?: (model.getMessagesUseCase.invoke(chat.convID, chat.chid, Message.Type.Question).data?.firstOrNull()?.firstOrNull()?.content ?: ""),
            deptId,
            ChatType.Chat,
            chat.isTriggeredChat.orFalse(),
            false,
            null,
            null,
            StringUtils.generateId()
        )

        if (result.isSuccess) {
            // The reported chat is re-read from storage by conversation id and may be null, but
            // success is still reported with it.
            LiveChatUtil.getChatWithAnyId(chat.convID).let { updateChat ->
                PreChatFormViewModel.notifyResult(onComplete, true, updateChat)
                // For a stored status of 3, the session is refreshed and the brand status is
                // re-synced for the chat channel.
                if (updateChat?.status == 3) {
                    MobilistenUtil.refresh(ChatSessionHelper.from(SessionProvider.get()))
                    model.syncBrandStatusUseCase.invoke(arrayOf(ConversationChannel.Chat))
                }
            }

        } else {
            val error = result.error as SalesIQResult.Error

            // The locally stored conversation is deleted on every failure, before the error code
            // is checked.
            ConversationProvider.deleteConversation(model.application.contentResolver, null, chat.chid, true, false)

            when (error.code) {
                // Offline errors re-sync the app status for the chat channel. If hasStatusChanged,
                // called with the list, Online and Offline, returns false, failure is reported
                // with no chat.
                ErrorCodes.Offline.code -> {
                    model.syncAppStatus(
                        ConversationChannel.Chat,
                        null,
                        chat.isTriggeredChat.orFalse()
                    )
                    if (!model.hasStatusChanged(list, AppStatus.Online, AppStatus.Offline)) {
                        return PreChatFormViewModel.notifyResult(onComplete, false, null)
                    }
                    // The adapter maps the single-chat result back onto onComplete, with true for
                    // a non-null chat.
                    model.continueChatOnStatusChange(
                        context,
                        chat,
                        message,
                        list,
                        ChatType.Chat,
                        ChatResultCallbackAdapter(onComplete),
                        onError
                    )
                }
                else -> {
                    // Any other error goes to handleChatError with Online as the status, and then
                    // failure is reported without a chat.
                    model.handleChatError(
                        AppStatus.Online,
                        chat.convID,
                        error
                    )
                    PreChatFormViewModel.notifyResult(onComplete, false, null)
                }
            }
        }
    }
}
