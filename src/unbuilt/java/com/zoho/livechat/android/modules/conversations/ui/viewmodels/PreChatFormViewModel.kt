/*
 * Turns a pre-chat submission into a missed chat or missed call and reports the outcome to the UI
 * through callbacks. deliverChatFlow finds the question message, syncs it, asks the server to
 * leave the conversation as missed, and on success fires the chat-missed listener, posts the chat
 * and shows a notice. If the server reports that availability changed, it clears the local
 * conversation or question and may switch to startConversation. Any other error leads to an
 * offline status, and every callback is posted through MainThread.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import appcontext.ContextHolder
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationStore
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import conversationusecases.LeaveAsMissedConversation
import errors.ErrorCode
import errors.ErrorInfo
import extensions.orFalse
import helpers.runWithContext
import kinds.ChatKind
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import messageusecases.DeleteMessage
import messageusecases.GetMessagesUseCase
import messageusecases.SyncMessage
import modes.ChatMode
import session.SessionStore
import status.AppStatus
import strings.MissedNotices
import threading.MainThread

class PreChatFormViewModel(
    internal val application: Application,
    internal val getMessagesUseCase: GetMessagesUseCase,
    internal val syncMessageUseCase: SyncMessage,
    private val leaveAsMissedConversation: LeaveAsMissedConversation,
    private val deleteMessageUseCase: DeleteMessage,
) : ViewModel() {

    /**
     * Runs asynchronously and returns at once, so results arrive only through onChatResult and
     * onErrorMessage, never through a return value. mode chooses between the chat and call
     * branches throughout.
     */
    fun deliverChatFlow(
        context: Context,
        chat: SalesIQChat,
        msg: Message?,
        mode: ChatMode,
        departments: List<*>,
        onChatResult: (SalesIQChat?) -> Unit,
        onErrorMessage: (Int) -> Unit,
    ) {
        // Launched in viewModelScope, so the whole flow is cancelled when this ViewModel is
        // cleared, and pending callbacks may then never fire.
        viewModelScope.launch {
            // Without a department there is nothing to leave as missed
            if (chat.deptid.isNullOrEmpty()) {
                return@launch
            }
            // A passed message takes priority; otherwise the first entry of the first batch of
            // stored Question messages for this conversation is used, and it may still be null.
            val question =
                if (msg != null) msg else getMessagesUseCase.getMessages(
                    chat.convID, chat.chid, Message.Type.Question
                ).data?.firstOrNull()?.firstOrNull()
            // The question is synced before the leave-as-missed request, so the server has it when
            // the conversation is marked missed.
            question?.let { syncMessageUseCase.sync(it) }

            if (mode == ChatMode.Chat) {
                ConversationStore.syncConversation(chat)
            }

            // The deptid non-null assertion holds because the launch already returned on a null or
            // empty department. The question text falls back to the chat's own question field.
            val resp = leaveAsMissedConversation.leaveAsMissed(
                chat.chid,
                chat.convID,
                chat.deptid!!,
                question?.content ?: chat.question ?: "",
                SessionStore.getId(),
                mode
            )
            if (resp.isSuccess) {
                val response = resp.data
                // The chat is reloaded by conversation id rather than reusing the argument, so
                // listeners and the callback receive the stored state.
                val missedChat = LiveChatUtil.getChatFromConvID(chat.convID)
                LiveChatUtil.triggerChatListener("CHAT_MISSED", missedChat)
                // Callbacks are posted to the main thread because this coroutine is not guaranteed
                // to be running there.
                MainThread.execute { onChatResult(missedChat) }
                updateChatState(response.chatId, chat.convID, false)
                MobilistenUtil.showToast(
                    if (mode == ChatMode.Chat)
                        MissedNotices.chatMissed(ContextHolder.getContext())
                    else
                        MissedNotices.callMissed(ContextHolder.getContext())
                )
            }
            // Success ends the flow here, so the code below handles failures only.
            if (resp.isSuccess) {
                return@launch
            }
            // The cast assumes any failed result carries a SalesIQResult.Error.
            val err = resp.error as SalesIQResult.Error
            when (err.code) {
                ErrorCode.AvailabilityChanged.code -> {
                    if (mode == ChatMode.Chat) {
                        ConversationStore.deleteConversation(
                            application.contentResolver,
                            null,
                            chat.chid,
                            true,
                            false
                        )
                        // The triggered flag defaults to false when it is null.
                        refreshAvailability(ChatKind.Chat, null, chat.isTriggeredChat.orFalse())
                        // Operators came back online: start the conversation instead
                        if (hasStatusChanged(departments, AppStatus.Offline, AppStatus.Online)) {
                            // The result callback is wrapped rather than passed on, and the return
                            // skips the error report at the end.
                            startConversation(context, chat, question, departments, { onChatResult(it) }, onErrorMessage)
                            return@launch
                        }
                        MainThread.execute { onChatResult(null) }
                    } else {
                        deleteMessageUseCase.delete(
                            chat.chid, Message.Type.Question
                        )
                        refreshAvailability(ChatKind.Call, null, false)
                        // The call branch can restart only when a question exists, because
                        // startConversation needs one to resend.
                        if (hasStatusChanged(departments, AppStatus.CallOffline, AppStatus.CallOnline) && question != null) {
                            MainThread.execute {
                                context.runWithContext {
                                    startConversation(context, chat, question, departments, { onChatResult(it) }, onErrorMessage)
                                }
                            }
                            return@launch
                        }
                    }
                }
                else -> {
                    // Errors other than an availability change are treated as the matching offline
                    // state, chat or call.
                    val status = if (mode == ChatMode.Chat)
                        AppStatus.Offline
                    else
                        AppStatus.CallOffline
                    handleStatus(
                        status,
                        chat.convID,
                        err
                    )
                }
            }
            // Every failure that did not return earlier ends here with a null chat and a message
            // id mapped from the error in the Conversations module.
            MainThread.execute {
                onChatResult(null)
                onErrorMessage(ErrorInfo.from(err, ErrorInfo.Module.Conversations).messageId)
            }
        }
    }

    suspend fun postBooleanResult(
        onBooleanResult: (Boolean) -> Unit,
        resp: Boolean,
    ) {
        // Posts the value to the main thread, so callers can invoke it from any coroutine context.
        MainThread.execute { onBooleanResult(resp) }
    }

    fun startConversation(
        context: Context,
        chat: SalesIQChat,
        message: Message?,
        departments: List<*>,
        onChatResult: (SalesIQChat?) -> Unit,
        onErrorMessage: (Int) -> Unit,
    ) {
    }

    private suspend fun refreshAvailability(
        kind: ChatKind,
        departmentId: String?,
        isTriggeredChat: Boolean,
        callback: (() -> Unit)? = null,
    ) {
    }

    /**
     * The result decides whether a failed leave-as-missed falls back to starting the conversation
     * in both branches.
     */
    internal fun hasStatusChanged(departments: List<*>, offline: AppStatus, online: AppStatus)
    = true

    private suspend fun handleStatus(status: AppStatus, convId: String?, err: SalesIQResult.Error) {
    }

    private fun updateChatState(value: String?, convId: String?, status: Boolean) {

    }

    companion object {
        /** Posts the outcome, with the chat or null, to the main thread. */
        suspend fun notifyResult(onComplete: (Boolean, SalesIQChat?) -> Unit, success: Boolean, chat: SalesIQChat?) {
            MainThread.execute { onComplete(success, chat) }
        }
    }
}
