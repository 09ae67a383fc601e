/*
 * Backs the chat screen's message actions: sending, reply handling, transfer cancel, deletion,
 * lookups and app-status and form queries, each handed to a use case from an accessor of the
 * class. Fire-and-forget work runs in the app scope or in viewModelScope, and results reach
 * callers on the main dispatcher. Sending depends on two shared flows: an active edit blocks the
 * send, and a set reply id attaches the replied-to message. Position and lookup helpers read the
 * current list in messagesStateFlow, so its delegate must be assigned before any of them run.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.core.domain.entities.Channel
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import extensions.isNotNull
import extensions.isNull
import extensions.orDefault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import preferencekeys.PreferenceKey
import preferences.PreferencesStore
import status.AppStatus

// These members of ChatViewModel cover sending, transferring, deleting and looking up
// messages, plus the app status and form lookups. They use these members of the class:
// private fun addInlineFormMessage(chat: SalesIQChat)
// private fun getAppScope(): CoroutineScope
// private fun getCancelMessageTransfer(): CancelMessageTransfer
// private fun getDeleteFeedbackCardsIfExpiredUseCase(): DeleteFeedbackCardsIfExpiredUseCase
// private fun getDeleteMessage(): DeleteMessage
// private fun getGetCurrentFormMessageUseCase(): GetCurrentFormMessageUseCase
// private fun getGetFormUseCase(): GetFormUseCase
// private fun getGetLastMessage(): GetLastMessage
// private fun getGetMessageUseCase(): GetMessageUseCase
// private fun getGetMessagesUseCase(): GetMessagesUseCase
// fun getSyncMessage(): SyncMessage
// private fun getUpdateConversation(): UpdateConversation
// fun resetMessageActionState()
// fun getAppStatus(chatId: String): AppStatus
@Keep
class ChatViewModel : ViewModel() {
    /**
     * The delegate is lateinit, so reading messagesStateFlow before it is assigned throws
     * UninitializedPropertyAccessException; once assigned, the flow is only built on first read.
     */
    private lateinit var messagesStateFlowDelegate: Lazy<StateFlow<List<Message?>>>
    val messagesStateFlow: StateFlow<List<Message?>> get() = messagesStateFlowDelegate.value
    private lateinit var messagesSyncDataStateFlowDelegate: Lazy<StateFlow<MutableMap<String?, Boolean?>>>
    val messagesSyncDataStateFlow: StateFlow<MutableMap<String?, Boolean?>> get() = messagesSyncDataStateFlowDelegate.value
    private lateinit var messageDataTransferProgressStateFlowDelegate: Lazy<StateFlow<MutableMap<String, Pair<Int, String>>>>
    val messageDataTransferProgressStateFlow: StateFlow<MutableMap<String, Pair<Int, String>>> get() = messageDataTransferProgressStateFlowDelegate.value
    var chatId: String? = null
        private set
    var acknowledgementKey: String? = null
        private set
    /**
     * While this holds a message, addMessage and addMessageBlocking send nothing, and a successful
     * remote delete of this message clears it.
     */
    var currentEditMessage: MutableStateFlow<Message?> = MutableStateFlow(null)
        private set
    var dismissEditReplyLayoutInNextUpdate: Boolean = false
        private set
    /**
     * When set, outgoing messages are copied with repliedTo looked up from messagesStateFlow; an
     * id missing from the list yields repliedTo = null.
     */
    var replyMessageUId: MutableStateFlow<String?> = MutableStateFlow(null)
        private set
    var originalMessageContent = MutableStateFlow<String?>(null)
        private set

    fun addInlineFormMessageAsync(chat: SalesIQChat) {
        getAppScope().launch {
            addInlineFormMessage(chat)
        }
    }

    /**
     * If an edit is in progress the message is silently dropped and no error is raised.
     */
    suspend fun addMessage(message: Message, sendNow: Boolean) {
        if (currentEditMessage.value.isNull()) {
            getSyncMessage().execute(
                if (replyMessageUId.value.isNotNull())
                    message.copy(repliedTo = getMessage(replyMessageUId.value))
                else message,
                sendNow
            )
        }
    }

    @JvmOverloads
    fun addMessageAsync(message: Message, sendNow: Boolean = false, onComplete: (() -> Unit)? = null) {
        getAppScope().launch {
            addMessage(message, sendNow)
            if (onComplete != null) {
                // onComplete runs on Main after addMessage returns, even when the send was skipped
                // because of an active edit.
                withContext(Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    /**
     * runBlocking holds the calling thread until the sync finishes; it applies the same edit and
     * reply rules as addMessage.
     */
    fun addMessageBlocking(message: Message, sendNow: Boolean) {
        if (currentEditMessage.value.isNull()) {
            runBlocking {
                getSyncMessage().execute(
                    if (replyMessageUId.value.isNotNull())
                        message.copy(repliedTo = getMessage(replyMessageUId.value))
                    else message,
                    sendNow
                )
            }
        }
    }

    fun cancelMessageTransfer(chatId: String, messageId: String) {
        // viewModelScope cancels this work when the view model is cleared, unlike the calls
        // launched in getAppScope().
        viewModelScope.launch {
            getCancelMessageTransfer().cancel(chatId, messageId)
        }
    }

    fun deleteFeedbackCardsIfExpired(chatId: String) {
        getAppScope().launch {
            getDeleteFeedbackCardsIfExpiredUseCase().execute(chatId, true)
        }
    }

    fun deleteMessage(chatId: String, messageId: String, forceDelete: Boolean) {
        viewModelScope.launch {
            getDeleteMessage().delete(chatId, messageId, forceDelete)
        }
    }

    fun deleteMessageFromRemote(conversationId: String, messageUId: String) {
        // The app scope lets the remote delete finish after the screen goes away.
        getAppScope().launch {
            val result = getDeleteMessage().deleteFromRemote(conversationId, messageUId)
            if (result.isSuccess) {
                result.data
                // The reply or edit UI is reset if the deleted uid is the reply target or the
                // message being edited; for example, deleting "u1" while replyMessageUId is "u1"
                // resets it.
                if (replyMessageUId.value != messageUId) {
                    if (currentEditMessage.value?.uniqueID == messageUId) {
                        resetMessageActionState()
                    }
                } else {
                    resetMessageActionState()
                }
            }
        }
    }

    suspend fun endChatTimer(chatId: String?) {
        getUpdateConversation().update(chatId, null, 0L, 0L)
    }

    /**
     * A department with isOnline true gives Online; false or null gives Offline; with no
     * department, the stored AppChatStatus preference decides.
     */
    fun getAppStatus(department: Channel.Department?): AppStatus {
        return department?.let {
            if (it.isOnline == true) AppStatus.Online else AppStatus.Offline
        } ?: if (PreferencesStore.getBoolean(PreferenceKey.AppChatStatus)) AppStatus.Online else AppStatus.Offline
    }

    fun getCurrentForm(chatId: String?): Form? {
        // Returns null whenever the form use case result carries no data.
        return getGetFormUseCase().execute(getAppStatus(chatId)).data
    }

    fun getCurrentFormMessage(): Form.Message? {
        return getGetCurrentFormMessageUseCase().execute().data
    }

    suspend fun getFirstMessage(chatId: String?, messageId: String?): Message? {
        // Top and Bottom give the first and last message with the same use case and arguments.
        return getGetMessageUseCase()
            .execute(conversationId = chatId, messageId = messageId, position = Message.Position.Top).data
    }

    suspend fun getLastMessage(chatId: String?, messageId: String?): Message? {
        return getGetMessageUseCase()
            .execute(conversationId = chatId, messageId = messageId, position = Message.Position.Bottom).data
    }

    fun getLastOperatorMessage(onComplete: (lastMessage: Message?) -> Unit) {
        // chatId and acknowledgementKey are read when the coroutine runs, and on a failed result
        // onComplete is never called.
        viewModelScope.launch(Dispatchers.IO) {
            val result = getGetLastMessage().execute(acknowledgementKey = acknowledgementKey, conversationId = chatId, isOperator = true)
            if (result.isSuccess) {
                val lastMessage = result.data
                withContext(Dispatchers.Main) {
                    onComplete(lastMessage)
                }
            }
        }
    }

    fun getMessage(messageUId: String?): Message? {
        // Returns the first match by uniqueID; with a null messageUId, a null entry or a message
        // without uniqueID matches.
        return messagesStateFlow.value?.find {
            it?.uniqueID == messageUId
        }
    }

    fun getMessagePositionById(id: String): Int {
        // Gives -1 when no message has this id; getMessagePositionUID matches on uniqueID instead.
        return messagesStateFlow.value?.indexOfFirst { it?.id == id }.orDefault(-1)
    }

    fun getMessagePositionUID(id: String): Int {
        return messagesStateFlow.value?.indexOfFirst { it?.uniqueID == id }.orDefault(-1)
    }

    suspend fun getQuestion(conversationId: String?): Message? {
        // Takes the first value of the Question-kind result, then its first element; gives null if
        // the data, the value or the list is empty.
        return getGetMessagesUseCase().execute(null, conversationId, Message.Kind.Question)
            .data?.firstOrNull()?.firstOrNull()
    }

}
