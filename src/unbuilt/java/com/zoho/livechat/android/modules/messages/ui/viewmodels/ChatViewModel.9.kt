/*
 * Keeps the open chat's id, its reply and edit targets and its message-sync flags. It starts
 * coroutines that sync the transcript, add messages, update status, extras and unread counts,
 * delete messages and check whether feedback has expired. Results go back through main-thread
 * callbacks and refresh broadcasts, and sync errors are raised as a message and a CHAT_ERROR
 * listener event.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import departments.DepartmentUtil
import errors.ErrorInfo
import errors.NoErrorInfo
import events.ChatEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ConnectionUtil
import status.AppStatus
import usecases.SyncMessagesTranscript

@Keep
class ChatViewModel : ViewModel() {

    var dismissEditReplyLayoutInNextUpdate = false

    var chatId: String? = null
        private set
    var isMessagesReceivedAfterFirstApi = false
    private var isMessagesApiInProgress = false
    var currentEditMessage: MutableStateFlow<Message?> = MutableStateFlow(null)
    var replyMessageUId: MutableStateFlow<String?> = MutableStateFlow(null)

    fun syncMessagesTranscript(
            visitorId: String?,
            appId: String?,
            chatId: String,
            syncId: String? = null,
            after: Long? = null,
            _before: Long? = null,
            paginationType: String? = null,
            markMessagesTranscriptCompletion: Boolean = true,
            isInitialTranscriptCall: Boolean,
            syncType: SyncMessagesTranscript.SyncType,
            onResult: ((MessageSyncData?) -> Unit)?
    ){
        // A call made while a sync is running, or while offline, starts nothing and never invokes
        // onResult. So callers cannot count on the callback for every call.
        if (ConnectionUtil.isNetworkAvailable() && !isMessagesApiInProgress) {
            isMessagesApiInProgress = true
            appScope.launch {
                val result = syncMessagesTranscript.sync(
                        visitorId = visitorId,
                        appId = appId,
                        chatId = chatId,
                        syncId = syncId,
                        paginationType = paginationType,
                        after = after,
                        _before = _before,
                        markMessagesTranscriptCompletion = markMessagesTranscriptCompletion,
                        syncTime = syncType
                )
                // onResult always runs on the main thread. On failure it gets null, and only after
                // syncTopSyncCompletionData has run.
                if (result.isSuccess) {
                    withContext(Dispatchers.Main) {
                        onResult?.invoke(result.getOrNull())
                    }
                } else {
                    syncTopSyncCompletionData()
                    withContext(Dispatchers.Main) {
                        onResult?.invoke(null)
                    }
                    // When the error maps to NoErrorInfo, no message is shown, but the CHAT_ERROR
                    // listener below still fires for every failed sync.
                    val error = result.asSalesIQResultError?.let { ErrorInfo.from(it, ErrorInfo.Type.Messages) } ?: ErrorInfo.Default
                    if (error != NoErrorInfo) {
                        MobilistenUtil.showMessage(error.getMessage())
                    }
                    LiveChatUtil.triggerChatListener("CHAT_ERROR", LiveChatUtil.getChatFromConvID(visitorId), ChatEvent.Error((result.asSalesIQResultError as? SalesIQResult.Error)?.error))
                }
                // The flag is cleared only after the callback and the error handling, so a new
                // sync cannot start before they finish.
                isMessagesApiInProgress = false

                // On the initial call, messages are reloaded only if some were already flagged as
                // received after the first API. Only 1000 ms later does the flag turn true, so a
                // second initial call within that second skips the reload.
                if(isInitialTranscriptCall){
                    isInitialTranscriptCallCompleted = true
                    if (isMessagesReceivedAfterFirstApi) {
                        loadMessages(appId, chatId)
                    }
                    // Short wait before later messages count as received after the first call
                    delay(1000L)
                    isMessagesReceivedAfterFirstApi = true
                }
            }
        }
    }

    fun updateMessageExtras(messageId: String, extras: Message.Extras?){
        viewModelScope.launch {
            // With no chat id set, the launched job returns without updating anything.
            updateMessageExtras.update(chatId ?: return@launch, messageId, extras)
        }
    }

    suspend fun updateMessageStatus(chatId: String?, messageuId: String?, type: Message.Status?) {
        updateMessageStatus.update(chatId, messageuId, type)
    }

    fun updateMessageStatusAsync(chatId: String, messageId: String, status: Message.Status) {
        appScope.launch {
            updateMessageStatus.update(chatId, messageId, status)
        }
    }

    suspend fun updateUnreadCount(conversationId: String?, unreadCount: Int?) {
        val result = updateConversation.update(conversationId, unreadCount)
        // The refresh broadcast is sent only when the unread count update succeeds.
        if (result.isSuccess) {
            sendRefreshBroadCast(conversationId)
        }
    }

    @JvmOverloads
    fun addFormMessageAsync(chat: SalesIQChat, message: Form.Message, switchState: Boolean, onComplete: () -> Unit = {}){
        viewModelScope.launch {
            addFormMessage(chat, message, switchState, onComplete)
        }
    }

    @JvmOverloads
    fun addMessageAsync(message: Message, switchState: Boolean, onComplete: () -> Unit = {}){
        // The reply target is read here, before the job starts, so a reply cleared during the job
        // still attaches. A false switchState clears dismissEditReplyLayoutInNextUpdate at once,
        // and a true one sets it inside the job after the reply is attached.
        val replyUId = replyMessageUId.value
        if (replyUId != null) {
            if (!switchState) dismissEditReplyLayoutInNextUpdate = false
        }
        // While an edit is pending, nothing is synced and onComplete is never called.
        if (currentEditMessage.value == null) {
            viewModelScope.launch(Dispatchers.IO) {
                var messageToSync = message
                if (replyUId != null) {
                    // Attach the message being replied to
                    messageToSync = messageToSync.copy(repliedMessage = getMessage(replyUId))
                    dismissEditReplyLayoutInNextUpdate = switchState
                }
                val result = syncMessage.sync(messageToSync, true)
                if(result.isSuccess){
                    // Only a successful sync broadcasts a refresh, but onComplete runs on the main
                    // thread either way.
                    sendRefreshBroadCast(message.chatId)
                }
                withContext(Dispatchers.Main){
                    onComplete()
                }
            }
        }
    }

    fun deleteMessage(chatId: String, messageType: Message.Type){
        viewModelScope.launch {
            deleteMessage.delete(chatId, messageType)
        }
    }

    suspend fun isFeedbackExpired(): Boolean {
        // A null chat id gives false, and so does a failed check or a null from the returned
        // function.
        return chatId?.let {
            val result = isFeedbackExpired.check()
            result.getOrNull()?.invoke(true, it)
        } ?: false
    }

    fun getAppStatus(departmentName: String?): AppStatus {
        // The department name is resolved to a department first, and the overload taking that
        // department gives the status.
        return getAppStatus(DepartmentUtil.getDepartment(departmentName))
    }

}
