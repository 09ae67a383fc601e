/*
 * Coordinates chat message work for one screen: sending pre-chat form answers, loading and
 * refreshing a conversation's messages, passing chat status to listeners and appending text to a
 * per-conversation file. loadMessages collects a messages flow. Each non-empty emission goes
 * through loadDraftIntoConversation, which sends a refresh broadcast unless an edited message with
 * a unique ID is held. currentEditMessage is shared state: while it is set, syncMessagesAsync does
 * nothing. messageLoadingJob keeps only one message collection running, and the sync-data flow
 * records whether older messages have all arrived.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import android.content.Intent
import android.util.Log

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil

import callbacks.ChatStatusNotifier
import chatstate.ChatStatus
import chatstate.ChatStatusResult
import extensions.orFalse
import files.FileStorage
import formhelpers.createFormMessageInfo
import formmodels.FormMessageInfo
import results.UseCaseResult
import threading.MainThreadRunner
import usecases.IsFeedbackExpiredUseCase

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class ChatViewModel: ViewModel() {

    /**
     * A null value means no edit is in progress. That lets syncMessagesAsync run and makes
     * loadDraftIntoConversation send a refresh broadcast.
     */
    private var currentEditMessage: MutableStateFlow<Message?> = MutableStateFlow(null)
    /**
     * Used as the conversation ID when sendPreChatFormQuestion has no chat or the chat has no
     * conversation ID.
     */
    private var acknowledgementKey :String? = null

    /**
     * Both flags start false. Only isAllMessagesReceivedFromTop is changed here, by
     * syncTopSyncCompletionData.
     */
    private val messagesSyncDataMutableStateFlow = MutableStateFlow(MessageSyncData(false, false))

    private val isFeedbackExpired: IsFeedbackExpiredUseCase by lazy { IsFeedbackExpiredUseCase() }

    private var chatId: String? = null

    /**
     * Holds the running collection so that a new loadMessages call can cancel the previous one.
     */
    private var messageLoadingJob: Job? = null

    private suspend fun sendPreChatFormQuestion(
        chat: SalesIQChat?,
        message: Message,
        info: FormMessageInfo? = null,
        showProgress: Boolean = true,
        performNextActionOnAnswerSend: ((UseCaseResult<Unit>) -> Unit)? = null
    ) {
        // Log.getStackTraceString(Throwable()) records the caller's call stack in the log without
        // throwing anything.
        LiveChatUtil.log("sendPreChatFormQuestion-viewModel " + Log.getStackTraceString(Throwable()))
        if (showProgress) {
            // Marks the message as Sending before the network call, so the pending state shows
            // first.
            syncMessage.invoke(message.copy(status = Message.Status.Sending), true)
            }
        // A given info is used as is. Otherwise it is built from the chat: with a null chat, the
        // conversation ID falls back to acknowledgementKey, the department ID is null and
        // isTriggeredChat is false.
        val sendAnswerResult: UseCaseResult<Unit> = syncFormUseCase.invoke(
            messageSent = true,
            content = message.content,
            messageInfo = info ?: createFormMessageInfo(
                conversationId = chat?.getConvID() ?:  acknowledgementKey,
                departmentId = chat?.getDeptid(),
                isTriggeredChat = chat?.isTriggeredChat() == true
            )
        )

        if(sendAnswerResult.isSuccess()){
            // FormSubmitted is dispatched only on success and only when the chat has a
            // conversation ID.
            chat?.getConvID()?.let { ChatStatusNotifier.dispatchChatStatus(it, ChatStatusResult.fromStatus(ChatStatus.FormSubmitted)) }
        }

        if (showProgress) {
            // Ends the Sending state from above with Sent or Failure, under the same showProgress
            // condition.
            updateMessageStatus.invoke(
                chatId = message.chatId,
                messageId = message.id,
                status = if (sendAnswerResult.isSuccess()) Message.Status.Sent else Message.Status.Failure
            )
            }
        // The callback runs on the main thread and receives failures as well as successes.
        MainThreadRunner.runOnMainThread { performNextActionOnAnswerSend?.invoke(sendAnswerResult) }
    }

    private suspend fun loadDraftIntoConversation(conversationId: String) {
        loadDraftMessageIntoConversationFromForms.invoke(conversationId)
        val draft =currentEditMessage.value

        // isNullOrEmpty is also true when no message is held, so the usual case sends a refresh.
        if (draft?.uniqueID.isNullOrEmpty()) {
            sendRefreshBroadCast(conversationId = conversationId)
            }
        }

    private fun loadMessages(chatId: String?, conversationId: String) {
        messageLoadingJob?.cancel()
        messageLoadingJob = viewModelScope.launch(Dispatchers.IO) {
            val getMessagesResult = getMessagesUseCase.invoke(chatId, conversationId)
            // A failed result is ignored. collect suspends for as long as the flow emits, and
            // empty lists are skipped.
            getMessagesResult.onSuccess { messagesFlow ->
                messagesFlow.collect { messages ->
                    if (messages.isNotEmpty()) {
                        loadDraftIntoConversation(conversationId)
                    }
                }
            }
        }
    }

    private fun refreshMessages(chatId: String?, conversationId: String?) {
        // Runs in appScope, not viewModelScope, so it does not stop when this ViewModel is
        // cleared.
        appScope.launch {
            refreshMessagesUseCase.invoke(chatId, conversationId)
        }
    }

    /**
     * Moves the use case call onto the IO dispatcher. If not given, conversationId is null and
     * isFromDeepLink is false.
     */
    private suspend fun initiateVTSTriggerApi(visitorTriggerID: String?, autoTrigger: Boolean, conversationId: String? = null, isFromDeepLink: Boolean = false): UseCaseResult<Unit> =
        withContext(Dispatchers.IO) {
            initiateVTSTriggerUseCase.invoke(conversationId, visitorTriggerID, autoTrigger, isFromDeepLink)
        }

    private suspend fun invokeStartChatCallback(convId: String) {
        // Sends the chat's current status, or NotFound when no chat matches the ID.
        ChatStatusNotifier.dispatchChatStatus(
            convId,
            LiveChatUtil.getChatWithAnyId(convId)
                ?.let { ChatStatusResult.fromChat(it) }
                ?: ChatStatusResult.fromStatus(ChatStatus.NotFound)
        )
    }

    private suspend fun invokeStartChatCallbackFailure(convId: String, result: UseCaseResult.Failure) {
        ChatStatusNotifier.dispatchChatStatus(
            convId,
            ChatStatusResult.fromStatus(ChatStatus.Error(result.code ?: -1, result.message))
        )
    }

    // Asks the open chat screen to reload its messages
    private fun sendRefreshBroadCast(chatId: String? = null, conversationId: String? = null, startWaitingTimer: Boolean = false) {
        // With neither ID there is nothing to refresh, so nothing is sent.
        if (chatId == null && conversationId == null) {
            return
        }
        // The !! throws if no application instance is available.
        val broadcastManager = LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!)
        val intent = Intent("receivelivechat")
        intent.putExtra("message", "refreshchat")
        if (chatId != null) {
            intent.putExtra("chid", chatId)
        }
        if (conversationId != null) {
            intent.putExtra("conversation_id", conversationId)
        }
        // takeIf gives null when the flag is false, so the extra is added only when it is true.
        intent.takeIf { startWaitingTimer }?.putExtra("StartWaitingTimer", true)
        broadcastManager.sendBroadcast(intent)
    }

    // Skipped while a message is being edited
    private fun syncMessagesAsync(list: List<Message>?, visitorJumpIdCallback : Long? = null) {
        if (currentEditMessage.value == null) {
            // Messages are synced one after another within a single coroutine.
            appScope.launch { list?.forEach { syncMessage.invoke(it, true) } }
        }
    }

    private fun syncTopSyncCompletionData() {
        appScope.launch {
            // Does nothing when there is no chat ID. Missing sync data counts as false, and copy
            // leaves the other flag unchanged.
            getChatId()?.let { chatId ->
                val syncData = getTopAndBottomSyncCompletionData.invoke(chatId).getOrNull()
                messagesSyncDataMutableStateFlow.value =
                    messagesSyncDataMutableStateFlow.value.copy(
                        isAllMessagesReceivedFromTop = syncData?.isAllMessagesReceivedFromTop.orFalse()
                    )
            }
        }
    }

    private fun writeStringToFile(stringBuilder: StringBuilder, conversationId: String): File {
        val file: File = FileStorage.getFileFromDisk(conversationId)
        try {
            // createNewFile leaves an existing file as it is, and FileWriter with true writes at
            // the end. Any error is logged and the file is still returned.
            file.createNewFile()
            val bw = BufferedWriter(FileWriter(file, true))
            bw.append(stringBuilder)
            bw.newLine()
            bw.close()
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
        return file
    }

    fun addFormMessageAsync(
        chat: SalesIQChat,
        message: Form.Message
    ) {
        // Calls the fuller overload with false and null for the extra parameters.
        addFormMessageAsync(chat, message, false, null)
    }

}
