/*
 * Runs chat actions for a conversation: reading, retrying and batch-sending messages, saving
 * drafts, clearing edit and reply state, and sending context messages with recovery chosen by
 * error code. Send and retry work is launched in appScope rather than viewModelScope, and each
 * launched Job is stored in UploadState.uploadJobs under a "chatId_messageId" key so it can be
 * looked up per message. Failures are mapped through ErrorCode.from for the Messages module. No
 * toast is shown for cancellations or SilentErrorCode, and code -1 shows the generic message.
 * Drafts use viewModelScope and depend on chatId being set.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import callbacks.CallbackDispatcher
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import errors.AppStatusErrorCode
import errors.CallbackErrorCode
import errors.ErrorCode
import errors.FormMessageErrorCode
import errors.FormSyncErrorCode
import errors.GenericErrorCode
import errors.SilentErrorCode
import helpers.DepartmentHelper
import helpers.UploadState
import ids.MessageIdGenerator
import java.util.concurrent.CancellationException
import keys.PreferenceKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import listeners.ChatError
import preferences.PreferencesHelper
import results.SalesIQResult
import status.AppStatus

@Keep
class ChatViewModel: ViewModel() {

    /**
     * Settable only inside this class; saveDraft does nothing while it is null.
     */
    var chatId: String? = null
        private set
    /**
     * Passed as the first argument of every context message send, so a null key is sent as null.
     */
    var acknowledgementKey: String? = null
        private set


    /**
     * Message ids with a read in flight. A second call for the same id, including null, returns
     * without reading until the first call finishes, fails or is cancelled.
     */
    private val currentOnGoingReadMessageIds = mutableSetOf<String?>()
    suspend fun readMessage(chatId: String?, messageId: String?) {
        if(!currentOnGoingReadMessageIds.contains(messageId)) {
            // Added before the suspending execute call, so a second call made while this one is
            // suspended sees the id and returns.
            currentOnGoingReadMessageIds.add(messageId)
            try {
                readMessage.execute(chatId, messageId)
            } finally {
                currentOnGoingReadMessageIds.remove(messageId)
            }
        }
    }

    /**
     * The callback gets result.data on success and false on any failure, from inside the launched
     * coroutine.
     */
    fun retrySendingMessage(message: Message, callback: ((Boolean) -> Unit)?) {
        val job = appScope.launch {
            val result = retrySendingMessageUseCase.execute(message.chatId, message.id)
            if(result.isSuccess) {
                callback?.invoke(result.data)
            } else {

                val error = result.error
                val errorCode = error?.let { ErrorCode.from(it, ErrorCode.Module.Messages) } ?: ErrorCode.Default
                callback?.invoke(false)
                // A toast appears only when the failure is not a cancellation and not silent; for
                // example code -1 shows GenericErrorCode's message instead of its own.
                if((error as SalesIQResult.Error).exception !is CancellationException && errorCode != SilentErrorCode) {
                    MobilistenUtil.showToast(if(errorCode.code == -1 ) GenericErrorCode.messageResId else errorCode.messageResId)
                }
            }
        }
        // For a chained message the same job is stored under every chained id, e.g. chat "c1" with
        // ids a and b gives keys "c1_a" and "c1_b". If chainedMessageIds is null, nothing is
        // stored.
        if(message.isChainedMessage) {
            message.extras?.chainedMessageIds?.forEach { id ->
                UploadState.uploadJobs[message.chatId + "_" + id] = job
            }
        } else {
            UploadState.uploadJobs[message.chatId + "_" + message.id] = job
        }
    }


    /**
     * chatId is read when the coroutine runs, not when saveDraft is called, and a null draft is
     * passed through unchanged.
     */
    fun saveDraft(draft: String?) {
        viewModelScope.launch {
            chatId?.apply {
                saveDraftMessage.execute(this, draft)
            }
        }
    }


    /**
     * Holds the message being edited; resetMessageActionState sets it back to null.
     */
    private val currentEditMessage = MutableStateFlow<Message?>(null)

    /**
     * Holds a Message, not an id, and is cleared together with currentEditMessage.
     */
    private val replyMessageUId = MutableStateFlow<Message?>(null)

    fun resetMessageActionState() {
        currentEditMessage.value = null
        replyMessageUId.value = null
    }

    /**
     * One job covers the whole batch, and every message's key points to that same job. Success
     * returns with no callback.
     */
    fun sendAllAsSingleMessage(ackKey: String?, chatId: String, visitorId: String, messages: List<Message>) {
        val job = appScope.launch {
            val result = sendAllMessageAsSingleMessage.execute(ackKey, chatId, visitorId, messages)
            if(result.isSuccess) return@launch
            val error = result.error
            val errorCode = error?.let { ErrorCode.from(it, ErrorCode.Module.Messages) } ?: ErrorCode.Default
            if((error as SalesIQResult.Error).exception !is CancellationException && errorCode != SilentErrorCode) {
                MobilistenUtil.showToast(if(errorCode.code == -1 ) GenericErrorCode.messageResId else errorCode.messageResId)
            }
        }

        messages.forEach {
            UploadState.uploadJobs[chatId+ "_" + it.id ] = job
        }

    }

    /**
     * Each call generates a fresh message id. The auto-reply flag is read from preferences when
     * the coroutine runs.
     */
    fun sendContextMessage(
        chatId: String,
        content: String?,
        messageType: Message.Type,
        onCallbackError: (() -> Unit)?,
        onDepartmentOffline: (() -> Unit)?,
        onStatusDiffers: (() -> Unit)?
    ) {
        appScope.launch {
            val messageId = MessageIdGenerator.generate().toString()
            val result = sendContextMessage.execute(
                acknowledgementKey,
                chatId,
                content,
                messageId,
                messageType,
                PreferencesHelper.getBoolean(PreferenceKey.IsOngoingConversationContextAutoReplyOn),
                false,
                false
            )
            if(result.isSuccess) {
                // Only a successful send triggers the refresh broadcast.
                sendRefreshBroadCast(chatId)
                return@launch
            }
            val errorCode = result.error?.let { ErrorCode.from(it, ErrorCode.Module.Messages) } ?: ErrorCode.Default
            // Recover from the failure according to the resolved error code
            when(errorCode) {
                // The caller's callback is run through CallbackDispatcher, not on the coroutine
                // directly.
                CallbackErrorCode -> CallbackDispatcher.dispatch { onCallbackError?.invoke() }
                // Needs both the chat and its department, otherwise it ends silently. The form is
                // cleared and resynced for the department's app status. Because isOnline must
                // equal true, a null value counts as offline and fires onDepartmentOffline.
                FormSyncErrorCode -> {
                    val chat = LiveChatUtil.getChatWithAnyId(chatId)
                    val department = DepartmentHelper.getDepartment(chat?.deptid)
                    if(chat == null || department == null) return@launch
                    val appStatus = getAppStatus(department)
                    clearFormUseCase.clear(appStatus)
                    syncFormUseCase.execute(true, null, appStatus)
                    handleFormAndDepartmentStatusDiffersFallback(chat, appStatus, onStatusDiffers)
                    if(department.isOnline == true) {
                        MobilistenUtil.showToast(R.string.department_online_message)
                    } else {
                        CallbackDispatcher.dispatch { onDepartmentOffline?.invoke() }
                    }
                }
                AppStatusErrorCode -> {
                    val chat = LiveChatUtil.getChatWithAnyId(chatId)
                    val department = DepartmentHelper.getDepartment(chat?.deptid)
                    // Inside this branch errorCode is always AppStatusErrorCode, so the test comes
                    // down to the chat being non-null. A missing department falls back to the
                    // stored app status.
                    if(chat != null && (department != null || errorCode == AppStatusErrorCode)) {
                        // Fall back to the stored app status when no department status is available
                        val appStatus = department?.let { getAppStatus(it) }
                            ?: AppStatus.fromValue(PreferencesHelper.getString(PreferenceKey.OngoingConversationContextAppStatus))
                        if(appStatus != null) {
                            // The message is marked Sending before the form clear and sync and
                            // Sent after them. If no app status resolves, its status is left as
                            // is.
                            updateMessageStatus.updateStatus(chatId, messageId, Message.Status.Sending)
                            clearFormUseCase.clear(appStatus)
                            syncFormUseCase.execute(true, null, appStatus)
                            handleFormAndDepartmentStatusDiffersFallback(chat, appStatus, onStatusDiffers)
                            updateMessageStatus.updateStatus(chatId, messageId, Message.Status.Sent)
                        }
                    }
                }
                FormMessageErrorCode -> {
                    val chat = LiveChatUtil.getChatWithAnyId(chatId)
                    // Read once into a local so the null check and the use see the same value.
                    val currentFormMessage = this@ChatViewModel.currentFormMessage
                    if(chat != null && currentFormMessage != null) {
                        // Adds the stored form message back to the chat, then loads the draft for
                        // chat.chid.
                        addMessageUseCase.execute(chat, currentFormMessage)
                        loadDraftIntoConversation(chat.chid)
                    } else {
                        // Logs and raises a CHAT_ERROR to the chat listener, passing the chat even
                        // when it is null.
                        LiveChatUtil.log("Chat or form message is null")
                        LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.Failure("Chat or form message is null"))
                    }
                }
                else -> {}
            }
        }
    }


}
