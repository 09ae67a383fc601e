/*
 * Holds the chat screen's state and operations for one conversation. Six repositories are built
 * lazily, and each use case wraps one of them and is itself built only on first use, so nothing is
 * created until a call needs it. Message lists, sync data and transfer progress live in private
 * mutable state flows, and only read-only views are exposed. Edit and reply state, along with a
 * set of flags, are kept as plain fields. addFormMessage reads that edit and reply state before it
 * adds a form message through the brand use case.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import brandusecases.ClearFormUseCase
import brandusecases.GetCurrentFormMessageUseCase
import brandusecases.GetFormUseCase
import brandusecases.SyncBrandStatusUseCase
import brandusecases.SyncFormUseCase

import triggerusecases.InitiateTrigger
import triggerusecases.InitiateVTSTrigger

import conversationusecases.GetFlowMessage
import conversationusecases.JoinConversation
import conversationusecases.LeaveAsMissedConversation
import conversationusecases.LoadDraftMessageIntoConversationFromForms
import conversationusecases.MailTranscriptUseCase
import conversationusecases.SaveDraftMessage
import conversationusecases.StartNewConversation
import conversationusecases.UpdateConversation

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageDataTransferProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData

import messageusecases.AddMessages
import messageusecases.AddMessageUseCase
import messageusecases.CancelMessageTransfer
import messageusecases.DeleteFeedbackCardsIfExpiredUseCase
import messageusecases.DeleteMessage
import messageusecases.GetLastMessage
import messageusecases.GetMessageDataTransferProgressUseCase
import messageusecases.GetMessageUseCase
import messageusecases.GetMessagesUseCase
import messageusecases.GetTopAndBottomSyncCompletionData
import messageusecases.MessageActionUseCases
import messageusecases.ReadMessage
import messageusecases.RefreshMessages
import messageusecases.RetrySendingMessageUseCase
import messageusecases.SendAllMessageAsSingleMessage
import messageusecases.SendContextMessage
import messageusecases.SendMessage
import messageusecases.SyncMessage
import messageusecases.SyncMessagesTranscript
import messageusecases.UpdateMessageExtras
import messageusecases.UpdateMessageStatus
import messageusecases.UpdateMessageTypingStatus

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import commonusecases.LogDebugInfo
import callusecases.InitiateCallUseCase
import utils.isNull

/**
 * ViewModel responsible for handling chat-related UI state and operations.
 * Manages message flow, message loading, triggers, and chat actions.
 */
@Keep
class ChatViewModel : ViewModel() {
    /**
     * Repositories are built on first access through Kotlin's lazy delegate, which by default is
     * synchronized, so each one is created at most once per ViewModel instance, even when several
     * use cases reach it.
     */
    private val messagesRepository by lazy {
        createMessagesRepository()
    }
    private val conversationsRepository by lazy { createConversationsRepository() }
    private val triggersRepository by lazy { createTriggersRepository() }
    private val commonRepository by lazy { createCommonRepository() }
    private val brandRepository by lazy { createBrandRepository() }
    private val callsRepository by lazy { createCallsRepository() }

    /**
     * Each use case takes exactly one repository, so the first call to a use case also triggers
     * creation of the repository behind it, if that has not happened yet.
     */
    private val addMessageUseCase by lazy { AddMessageUseCase(messagesRepository) }
    private val syncBrandStatusUseCase by lazy { SyncBrandStatusUseCase(brandRepository) }
    private val syncFormUseCase by lazy { SyncFormUseCase(brandRepository) }
    private val clearFormUseCase by lazy { ClearFormUseCase(brandRepository) }
    private val getFormUseCase by lazy { GetFormUseCase(brandRepository) }
    private val getCurrentFormMessageUseCase by lazy { GetCurrentFormMessageUseCase(brandRepository) }
    private val startNewConversation by lazy { StartNewConversation(conversationsRepository) }
    private val getFlowMessage by lazy { GetFlowMessage(conversationsRepository) }
    private val leaveAsMissedConversation by lazy { LeaveAsMissedConversation(conversationsRepository) }
    private val joinConversation by lazy { JoinConversation(conversationsRepository) }
    private val mailTranscriptUseCase by lazy { MailTranscriptUseCase(conversationsRepository) }
    private val saveDraftMessage by lazy { SaveDraftMessage(conversationsRepository) }
    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getMessageDataTransferProgressUseCase by lazy { GetMessageDataTransferProgressUseCase(messagesRepository) }
    private val loadDraftMessageIntoConversationFromForms by lazy { LoadDraftMessageIntoConversationFromForms(conversationsRepository) }
    private val updateMessageExtras by lazy { UpdateMessageExtras(messagesRepository) }
    private val getTopAndBottomSyncCompletionData by lazy { GetTopAndBottomSyncCompletionData(messagesRepository) }

    private val getMessageUseCase by lazy { GetMessageUseCase(messagesRepository) }
    private val getLastMessage by lazy { GetLastMessage(messagesRepository) }
    private val syncMessage by lazy { SyncMessage(messagesRepository) }
    private val sendMessage by lazy { SendMessage(messagesRepository) }
    private val sendContextMessage by lazy { SendContextMessage(messagesRepository) }
    private val sendAllMessageAsSingleMessage by lazy { SendAllMessageAsSingleMessage(messagesRepository) }
    private val retrySendingMessageUseCase by lazy { RetrySendingMessageUseCase(messagesRepository) }
    private val deleteMessage by lazy { DeleteMessage(messagesRepository) }
    private val updateMessageStatus by lazy { UpdateMessageStatus(messagesRepository) }
    private val cancelMessageTransfer by lazy { CancelMessageTransfer(messagesRepository) }
    private val syncMessagesTranscript by lazy { SyncMessagesTranscript(messagesRepository) }
    private val readMessage by lazy { ReadMessage(messagesRepository) }
    private val addMessages by lazy { AddMessages(messagesRepository) }
    private val isFeedbackExpired by lazy { messageusecases.IsFeedbackExpiredUseCase(messagesRepository) }
    private val refreshMessages by lazy { RefreshMessages(messagesRepository) }
    private val updateMessageTypingStatus by lazy { UpdateMessageTypingStatus(messagesRepository) }
    private val messageActionUseCases by lazy { MessageActionUseCases(messagesRepository) }
    private val logDebugInfo by lazy { LogDebugInfo(commonRepository) }

    private val updateConversation by lazy { UpdateConversation(conversationsRepository) }
    private val initiateVTSTrigger by lazy { InitiateVTSTrigger(triggersRepository) }
    private val initiateTrigger by lazy { InitiateTrigger(triggersRepository) }
    private val deleteFeedbackCardsIfExpiredUseCase by lazy { DeleteFeedbackCardsIfExpiredUseCase(messagesRepository) }
    private val initiateCallUseCase by lazy { InitiateCallUseCase(callsRepository) }

    /**
     * The message list starts empty. Only this class can emit into it, while observers collect
     * messagesStateFlow.
     */
    private val messagesMutableStateFlow = MutableStateFlow(listOf<Message>())
    /**
     * asStateFlow returns a read-only view of the same flow, so collectors see every value emitted
     * into the private flow but cannot emit themselves.
     */
    val messagesStateFlow by lazy { messagesMutableStateFlow.asStateFlow() }

    /**
     * Sync data starts as MessageSyncData built with true, before any sync has run.
     */
    private val messagesSyncDataMutableStateFlow = MutableStateFlow(MessageSyncData(true))
    val messagesSyncDataStateFlow by lazy { messagesSyncDataMutableStateFlow.asStateFlow() }

    /**
     * Transfer progress starts as an empty list. Like the other flows, the public property only
     * exposes a read-only view of it.
     */
    private val messageDataTransferProgressMutableStateFlow = MutableStateFlow(listOf<MessageDataTransferProgress>())
    val messageDataTransferProgressStateFlow by lazy { messageDataTransferProgressMutableStateFlow.asStateFlow() }

    /**
     * These three flows start at null. addFormMessage treats a non-null currentEditMessage as an
     * edit in progress and a non-null replyMessageUId as an active reply.
     */
    private var currentEditMessage = MutableStateFlow(null as String?)
    private var replyMessageUId = MutableStateFlow(null as String?)
    private var originalMessageContent = MutableStateFlow(null as String?)
    private var currentOnGoingReadMessageIds: MutableSet<String> = mutableSetOf()
    private var messageLoadingJob: Job? = null
    private var messageDataTransferProgressJob: Job? = null
    /**
     * The nullable Boolean allows three states, null, true and false, so "not yet set" can be told
     * apart from false.
     */
    private var isChatOpeningApiInProgress: Boolean? = null
    private var isMessagesApiInProgress = false
    private var isMessagesReceivedAfterFirstApi = false
    private var chatId: String? = null
    private var acknowledgementKey: String? = null
    private var isInitialTranscriptCallCompleted = false
    /**
     * addFormMessage sets this to false when a reply target exists and the caller has not asked to
     * skip the reset.
     */
    private var dismissEditReplyLayoutInNextUpdate = false

    // Adds the form message only while no message is being edited, then reloads the draft and refreshes the chat.
    private suspend fun addFormMessage(
        chat: SalesIQChat,
        message: Form.Message,
        skipReplyStateReset: Boolean = false,
        onComplete: () -> Unit = {},
    ) {
        // This runs before the edit check, so the flag is cleared even when the method then
        // returns early. For example, with replyMessageUId "r1" and skipReplyStateReset false, the
        // flag becomes false. With skipReplyStateReset true, the flag keeps its value.
        if (this.replyMessageUId.value != null && !skipReplyStateReset) {
            this.dismissEditReplyLayoutInNextUpdate = false
        }

        // When an edit is in progress, the method returns without adding the message and without
        // calling onComplete. A caller waiting on onComplete is therefore not notified in this
        // case.
        if (!isNull(this.currentEditMessage.value)) {
            return
        }

        // The chat, the form message and true are passed to the add use case. Only the returned
        // result's isSuccess decides whether any follow-up happens.
        val result = addMessageUseCase(chat, message, true)
        // On success, the draft for the chat's id is loaded first, and then a refresh broadcast is
        // sent for that same id. On failure, neither step runs.
        if (result.isSuccess) {
            loadDraftIntoConversation(chat.getChid())
            sendRefreshBroadCast(chat.getChid())
        }

        // onComplete is called after both a successful and a failed add. The only path that skips
        // it is the early return for an edit in progress.
        onComplete()
    }
}
