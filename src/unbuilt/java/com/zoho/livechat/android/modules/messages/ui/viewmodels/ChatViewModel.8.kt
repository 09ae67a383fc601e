/*
 * View model for one chat screen. It holds the current conversation's acknowledgement key and chat
 * id, plus the reply and edit state as state flows, and launches coroutines for sending messages,
 * logs, calls, pre-chat questions and new conversations. A call to
 * setAndRefreshCurrentConversationData with a changed key or id reloads messages. sendMessage
 * reads the reply and edit flows, then clears them once the send is launched. startNewConversation
 * raises isChatOpeningApiInProgress before its request and lowers it at the end of both the
 * success and the failure path.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import brand.BrandStatusType
import callbacks.ConversationCallback
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import errors.CancelledError
import errors.ChatClosedError
import errors.ChatDeletedError
import errors.ChatNotFoundError
import errors.ErrorType
import errors.IgnoredError
import errors.UnknownError
import extensions.hasValue
import extensions.isNotNull
import listeners.ChatListenerError
import pending.PendingConversations
import session.SessionStore
import shared.DepartmentUtil
import shared.MessageJobs
import sources.Source
import strings.StringIds
import texts.Texts
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Keep
class ChatViewModel : ViewModel () {
    /**
     * These lateinit flows must be assigned before sendMessage runs, since it reads and writes
     * them, otherwise an UninitializedPropertyAccessException is thrown.
     */
    lateinit var replyMessageUId: MutableStateFlow<String?>
    lateinit var currentEditMessage: MutableStateFlow<Message?>
    lateinit var originalMessageContent: MutableStateFlow<String?>
    private var chatId: String? = null
    var acknowledgementKey: String? = null
    var isInitialTranscriptCallCompleted = false
    var isMessagesReceivedAfterFirstApi = false

    /**
     * Stays null until startNewConversation first runs; it is true while that request is in flight
     * and false once either outcome has been handled.
     */
    var isChatOpeningApiInProgress: Boolean? = null

    /**
     * When true, sendMessage leaves the reply id in place instead of clearing it.
     */
    var dismissEditReplyLayoutInNextUpdate:Boolean = false

    fun setChatId(chatId: String?) {
        this.chatId = chatId
    }

    fun setAndRefreshCurrentConversationData(acknowledgementKey: String?, chatId: String) {
        var shouldRefresh = false
        // Because && binds tighter than ||, the second clause alone decides most cases: the key is
        // replaced whenever it differs. For example, a stored "a" and a new "a" cause no refresh,
        // but a stored "a" and a new null do.
        if (this.acknowledgementKey == null && acknowledgementKey.hasValue() || acknowledgementKey != this.acknowledgementKey) {
            this.acknowledgementKey = acknowledgementKey
            shouldRefresh = true
        }
        // The chat id counts as changed when none was stored yet or the new one differs.
        if (this.chatId == null || chatId != this.chatId) {
            this.chatId = chatId
            shouldRefresh = true
        }
        // The loading steps run only when the key or the id changed, so repeated calls with the
        // same values do not reload anything.
        if (shouldRefresh) {
            syncTopSyncCompletionData()
            refreshMessages(acknowledgementKey, chatId)
            loadMessages(acknowledgementKey, chatId)
            collectMessageDataTransferProgress(chatId)
        }
    }

    fun sendMessage(
        sender: String?,
        chatId: String,
        visitorId: String,
        content: String?,
        messageType: Message.Type,
        clientMessageId: String,
        attachmentIdMap: Message.Attachment?,
        emoji: Message.Extras?,
        respondingMessage: Message.RespondedMessage?,
        multimedia: File?,
        isCopied: Boolean
    ) {
        // A copied message is not sent, but the reply and edit state below is still cleared.
        if(!isCopied) {
            // The reply id and the edited message are read into locals before launching, because
            // the flows are reset at the end of this method, possibly before the coroutine runs.
            val replyUID = replyMessageUId.value
            val message: Message? = currentEditMessage.value
            val job = appScope.launch {
                // A reply id takes precedence over the edited message's id; the two flags report
                // whether an edit or a reply was active when the send started.
                val sendMessageResult =
                    sendMessage.send(
                        sender,
                        chatId,
                        visitorId,
                        clientMessageId,
                        replyUID ?: message?.uniqueID,
                        content,
                        messageType,
                        attachmentIdMap,
                        emoji,
                        respondingMessage,
                        multimedia?.let { il.u_2.e(it) },
                        message.isNotNull(),
                        replyUID.isNotNull()
                    )
                // On failure the error is mapped through the Messages source, with
                // ErrorType.Default as the fallback when no error is present.
                if (!sendMessageResult.isSuccess()) {
                    val error =
                        sendMessageResult.error()?.let { ErrorType.from(it, ErrorType.Source.Messages) }
                            ?: ErrorType.Default
                    // Cancellations and IgnoredError produce no toast; any other error with code
                    // -1 is shown as UnknownError's text.
                    if ((sendMessageResult.error() as SalesIQResult.Error).exception() !is CancellationException
                        && error != IgnoredError
                    ) {
                        MobilistenUtil.showToast((if (error.code == -1) UnknownError else error).displayText())
                    }
                }

            }
            // Elvis binds tighter than !=, so this is true when either a file or an attachment is
            // present; the job is then stored under a key like "c1_m9" for chat "c1" and client
            // message "m9".
            if(multimedia ?: attachmentIdMap != null) {
                    MessageJobs.jobs[chatId + "_" + clientMessageId] = job
            }
        }
        // The edited message is always cleared, while the reply id is kept if the next update is
        // meant to dismiss the layout.
        if(replyMessageUId.value != null && !dismissEditReplyLayoutInNextUpdate) {
            replyMessageUId.value = null
        }
        currentEditMessage.value = null
    }

    fun sendLog(
        encryptedConversationId: String,
        chid: String?,
        chatId: String,
        logs: ArrayList<String>
    ) {
        // Logs are sent on the IO dispatcher in viewModelScope, so the work is cancelled when this
        // view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            SendLogCoroutine(
                logs,
                this@ChatViewModel,
                chid,
                chatId,
                encryptedConversationId
            )
        }
    }

    fun startCall(context: Context, chat: SalesIQChat) {
        appScope.launch {
            StartCallCoroutine(
                chat,
                context,
                this@ChatViewModel
            )
        }
    }

    fun sendPreChatFormQuestionAsync(
        chat: SalesIQChat?,
        message: Message,
        callback: Function1<Message, Unit>?
    ) {
        appScope.launch {
            sendPreChatFormQuestion(chat, message, null, true, callback)
        }
    }

    fun startNewConversation(
        acknowledgementKey: String,
        departmentId: String,
        priority: Int,
        widgetDepartment: String?,
        language: String?,
        isConversationOpen: Boolean,
        callback: ConversationCallback?,
    ) {
        // The flag is set before the coroutine starts, so callers see it at once.
        isChatOpeningApiInProgress = true
        appScope.launch {
            // Priority 5 or 6 is passed as true; any other priority is passed as false.
            val result =
                startNewConversation.start(
                    acknowledgementKey,
                    null,
                    departmentId,
                    Source.Chat,
                    priority == 5 || priority == 6,
                    isConversationOpen,
                    widgetDepartment,
                    language,
                    SessionStore.currentValue(),
                    callback = callback
                )
            if (result.isSuccess()) {
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                // A chat with status 3 triggers the status message toast after a successful start.
                if (chat != null && chat.status == 3) {
                    MobilistenUtil.showToastMessage(Texts.resolve(StringIds.statusMessage()))
                }

                // The !! throws if the provider has no application at this point.
                val broadcastManager = LocalBroadcastManager.getInstance(
                    MobilistenInitProvider.application()!!
                )
                val intent =
                    Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                // StartWaitingTimer is added only for an existing chat that cannot show its queue;
                // a missing chat sends a null chid.
                if (chat != null && !chat.canShowQueue()) {
                    intent.putExtra("StartWaitingTimer", true)
                }
                intent.putExtra("chid", chat?.chid)
                intent.putExtra("conversation_id", acknowledgementKey)
                broadcastManager.sendBroadcast(intent)
                // The success callback fires after the refresh broadcast, and only then is the
                // pending entry removed and the flag cleared.
                invokeStartChatCallback(acknowledgementKey)
                PendingConversations.remove(acknowledgementKey)
                isChatOpeningApiInProgress = false
            } else {
                val error =
                    result.error()?.let { ErrorType.from(it, ErrorType.Source.Conversations) }
                        ?: ErrorType.Default
                val failure = result.error() as SalesIQResult.Error
                // The failure callback runs for every error, before the error is classified.
                invokeStartChatCallbackFailure(acknowledgementKey, failure)
                // Errors other than not found, closed, deleted or cancelled are shown as a toast
                // and reported to the chat listener as CHAT_ERROR.
                if (error != ChatNotFoundError && error != ChatClosedError && error != ChatDeletedError
                    && error != CancelledError
                ) {
                    MobilistenUtil.showToast(error.displayText())
                    LiveChatUtil.triggerChatListener(
                        "CHAT_ERROR",
                        LiveChatUtil.getChatFromConvID(acknowledgementKey),
                        ChatListenerError.Failure(
                            failure.message()
                        )
                    )
                } else {
                    // Refresh brand status and form for the current chat's department before the fallback
                    val chat = LiveChatUtil.getChatWithAnyId(getChatId())
                    // Brand status is synced first, then the app status for the chat's department
                    // is computed; the form is cleared and resynced with that status before the
                    // fallback is decided.
                    syncBrandStatusUseCase.sync(BrandStatusType.Chat)
                    val appStatus = getAppStatus(DepartmentUtil.toDepartmentId(chat?.deptid))
                    clearFormUseCase.clear(
                        appStatus
                    )
                    syncFormUseCase.sync(true, null, appStatus)
                    handleFormAndDepartmentStatusDiffersFallback(
                        chat,
                        appStatus,
                        callback
                    )
                }
                // Both failure branches end here, so the pending conversation is dropped and the
                // in-progress flag is reset whichever error occurred.
                PendingConversations.remove(acknowledgementKey)
                isChatOpeningApiInProgress = false
            }
        }
    }

}
