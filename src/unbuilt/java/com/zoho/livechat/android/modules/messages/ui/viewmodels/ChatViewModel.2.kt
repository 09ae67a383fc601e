/*
 * Builds the chat screen's view model, whose repositories and use cases are each created lazily by
 * a factory on first access. addInlineFormMessage turns a chat's department form into two local
 * messages, a title text message and an inline form message. It takes sender identity from the
 * chat when the chat was triggered and otherwise falls back to the form or to string resources,
 * then passes both messages to syncMessagesAsync. collectMessageDataTransferProgress keeps at most
 * one progress-collecting coroutine alive and writes each emitted progress into the matching
 * entries of messageDataTransferProgress.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import brandusecases.ClearFormUseCase
import brandusecases.GetCurrentFormMessageUseCase
import brandusecases.GetFormUseCase
import brandusecases.SyncBrandStatusUseCase
import brandusecases.SyncFormUseCase
import triggerusecases.InitiateVTSTrigger
import conversationusecases.GetFlowMessage
import conversationusecases.JoinConversation
import conversationusecases.LeaveAsMissedConversation
import conversationusecases.LoadDraftMessageIntoConversationFromForms
import conversationusecases.MailTranscriptUseCase
import conversationusecases.SaveDraftMessage
import conversationusecases.StartNewConversation
import conversationusecases.UpdateConversation
import triggerusecases.InitiateTrigger
import Ih.CallsRepository
import callusecases.InitiateCallUseCase
import Xh.CommonRepository
import Ai.ConversationsRepository
import Bh.BrandRepository
import ij.MessagesRepository
import messageusecases.AddMessageUseCase
import messageusecases.AddMessages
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
import commonusecases.LogDebugInfo
import hh.TimeUtils
import utils.GsonUtils
import ck.JsonUtils
import ck.FormUtils
import ck.AvatarUtils
import jh.AppScopeProvider

import android.app.Application

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.triggers.data.TriggersRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keep stops code shrinking from removing or renaming this class, so it can still be found by its
 * name at runtime.
 */
@Keep
class ChatViewModel : ViewModel() {
    /**
     * Holds the one live progress collection; collectMessageDataTransferProgress cancels it before
     * starting a new one, so progress for two ids is never collected at once.
     */
    private var messageDataTransferProgressJob: Job? = null
    /**
     * Every dependency below uses Kotlin's lazy, so its factory runs once, on first access, with
     * the default synchronized lock. A dependency that is never touched is never built.
     */
    private val messagesRepository: MessagesRepository by lazy {
        messagesRepositoryFactory()
    }
    private val conversationsRepository: ConversationsRepository by lazy {
        conversationsRepositoryFactory()
    }
    private val triggersRepository: TriggersRepository by lazy {
        triggersRepositoryFactory()
    }
    private val commonRepository: CommonRepository by lazy {
        commonRepositoryFactory()
    }
    private val brandRepository: BrandRepository by lazy {
        brandRepositoryFactory()
    }
    private val syncBrandStatusUseCase: SyncBrandStatusUseCase by lazy {
        syncBrandStatusUseCaseFactory()
    }
    private val syncFormUseCase: SyncFormUseCase by lazy {
        syncFormUseCaseFactory()
    }
    private val clearFormUseCase: ClearFormUseCase by lazy {
        clearFormUseCaseFactory()
    }
    private val getFormUseCase: GetFormUseCase by lazy {
        getFormUseCaseFactory()
    }
    private val getCurrentFormMessageUseCase: GetCurrentFormMessageUseCase by lazy {
        getCurrentFormMessageUseCaseFactory()
    }
    private val startNewConversation: StartNewConversation by lazy {
        startNewConversationFactory()
    }
    private val getFlowMessage: GetFlowMessage by lazy {
        getFlowMessageFactory()
    }
    private val leaveAsMissedConversation: LeaveAsMissedConversation by lazy {
        leaveAsMissedConversationFactory()
    }
    private val joinConversation: JoinConversation by lazy {
        joinConversationFactory()
    }
    private val mailTranscriptUseCase: MailTranscriptUseCase by lazy {
        mailTranscriptUseCaseFactory()
    }
    private val saveDraftMessage: SaveDraftMessage by lazy {
        saveDraftMessageFactory()
    }
    private val addMessageUseCase: AddMessageUseCase by lazy {
        addMessageUseCaseFactory()
    }
    private val getMessagesUseCase: GetMessagesUseCase by lazy {
        getMessagesUseCaseFactory()
    }
    private val getMessageDataTransferProgressUseCase: GetMessageDataTransferProgressUseCase by lazy {
        getMessageDataTransferProgressUseCaseFactory()
    }
    private val loadDraftMessageIntoConversationFromForms: LoadDraftMessageIntoConversationFromForms by lazy {
        loadDraftMessageIntoConversationFromFormsFactory()
    }
    private val updateMessageExtras: UpdateMessageExtras by lazy {
        updateMessageExtrasFactory()
    }
    private val getTopAndBottomSyncCompletionData: GetTopAndBottomSyncCompletionData by lazy {
        getTopAndBottomSyncCompletionDataFactory()
    }
    private val getMessageUseCase: GetMessageUseCase by lazy {
        getMessageUseCaseFactory()
    }
    private val getLastMessage: GetLastMessage by lazy {
        getLastMessageFactory()
    }
    private val syncMessage: SyncMessage by lazy {
        syncMessageFactory()
    }
    private val sendMessage: SendMessage by lazy {
        sendMessageFactory()
    }
    private val sendContextMessage: SendContextMessage by lazy {
        sendContextMessageFactory()
    }
    private val sendAllMessageAsSingleMessage: SendAllMessageAsSingleMessage by lazy {
        sendAllMessageAsSingleMessageFactory()
    }
    private val retrySendingMessageUseCase: RetrySendingMessageUseCase by lazy {
        retrySendingMessageUseCaseFactory()
    }
    private val deleteMessage: DeleteMessage by lazy {
        deleteMessageFactory()
    }
    private val updateMessageStatus: UpdateMessageStatus by lazy {
        updateMessageStatusFactory()
    }
    private val cancelMessageTransfer: CancelMessageTransfer by lazy {
        cancelMessageTransferFactory()
    }
    private val syncMessagesTranscript: SyncMessagesTranscript by lazy {
        syncMessagesTranscriptFactory()
    }
    private val readMessage: ReadMessage by lazy {
        readMessageFactory()
    }
    private val addMessages: AddMessages by lazy {
        addMessagesFactory()
    }
    private val refreshMessages: RefreshMessages by lazy {
        refreshMessagesFactory()
    }
    private val updateMessageTypingStatus: UpdateMessageTypingStatus by lazy {
        updateMessageTypingStatusFactory()
    }
    private val messageActionUseCases: MessageActionUseCases by lazy {
        messageActionUseCasesFactory()
    }
    private val logDebugInfo: LogDebugInfo by lazy {
        logDebugInfoFactory()
    }
    private val updateConversation: UpdateConversation by lazy {
        updateConversationFactory()
    }
    private val initiateVTSTrigger: InitiateVTSTrigger by lazy {
        initiateVTSTriggerFactory()
    }
    private val initiateTrigger: InitiateTrigger by lazy {
        initiateTriggerFactory()
    }
    private val deleteFeedbackCardsIfExpiredUseCase: DeleteFeedbackCardsIfExpiredUseCase by lazy {
        deleteFeedbackCardsIfExpiredUseCaseFactory()
    }
    private val callsRepository: CallsRepository by lazy {
        callsRepositoryFactory()
    }
    private val initiateCallUseCase: InitiateCallUseCase by lazy {
        initiateCallUseCaseFactory()
    }

    /**
     * Both messages are derived from one timestamp. With baseTime 1000, the title message is built
     * with id 1001, and the form message gets localid "1002" and time, devicetime and chatid 1002.
     * The form message is therefore always one unit later than the title.
     */
    private fun addInlineFormMessage(chat : SalesIQChat){
        var baseTime = TimeUtils.now()
        var id = baseTime + 1
        val convid = chat.convID
        val visitorid = chat.visitorid
        val chid = chat.chid
        val gson = GsonUtils.gson()
        // The meta carries hide_input set to true. It is turned into a Message.Meta through Gson,
        // and both messages share it because the second is a copy of the first.
        val jsonObject = JsonObject().apply {
            addProperty("hide_input",true)
        }
        val metaJsonString = JsonUtils.fromJson(gson,jsonObject, Message.Meta::class.java)
        val baseMessage = Message.create(convid, visitorid, chid, Message.Type.Text, Message.Status.Sent, id, "", null, id, id, null, null, metaJsonString, null)
        // The form may be null, so each later use reads it through a safe call.
        val form = getCurrentForm(chat.deptid)
        // Attender name, id and bot flag are taken from the chat only for triggered chats. For any
        // other chat they start as null, null and false.
        var  sendername = if(chat.isTriggeredChat) chat.attenderName else null
        var senderId = if(chat.isTriggeredChat) chat.attenderid else null
        var isBotAttender = if(chat.isTriggeredChat) chat.isBotAttender else false
        // The trim lambda strips every character at or below a space, so an id made only of spaces
        // or control characters counts as empty and is replaced by "form_sender".
        if (senderId == null || senderId.trim { it <= ' ' }.isEmpty())
            senderId = "form_sender"
        // The sender name falls back in order: the attender name, then the form's display name if
        // FormUtils accepts the form, then the default sender string resource.
        if (sendername == null || sendername.trim { it <= ' ' }.isEmpty())
            sendername = if (FormUtils.isFormValid(form)) form?.displayName else null
        if (sendername == null || sendername.trim { it <= ' ' }.isEmpty())
            sendername = application.getString(R.string.form_default_sender_name)
        // The resource id is set only when the form or its title is null or empty. In that case
        // the text is the default title string; otherwise resId stays null and the form's own
        // title is used.
        val resId = if (form?.title.isNullOrEmpty()) R.string.form_default_title else null
        var formTitle = if (resId != null) application.getString(resId) else form?.title
        if (formTitle == null) formTitle = form?.title
        // The form title shown by the form sender, followed by the inline form itself
        val inlineFormStartMessage = baseMessage.copy(
            status = Message.Status.Sent,
            resId = resId,
            message = formTitle,
            senderid = senderId,
            sender = Message.Sender(sendername, AvatarUtils.color(sendername)),
            isBotAttender = isBotAttender
        )
        // The copy keeps the sender, sender id, bot flag, status and meta of the title message. It
        // changes only the type, the timing and id fields, and the text, which becomes the inline
        // form string resource.
        val inlineFormEndMessage = inlineFormStartMessage.copy(
            localid = (baseTime + 2).toString(),
            type = Message.Type.InlineForm,
            time = baseTime + 2,
            devicetime = baseTime + 2,
            chatid = baseTime + 2,
            resId = R.string.inline_form_message,
            message = application.getString(R.string.inline_form_message)
        )
        // The list order puts the title message before the form message.
        syncMessagesAsync(arrayListOf(inlineFormStartMessage, inlineFormEndMessage), 1)
    }

    /**
     * The method cancels the previous job first, so calling it again for another id switches the
     * collection to that id rather than adding a second one.
     */
    private fun collectMessageDataTransferProgress(id: String) {
        messageDataTransferProgressJob?.cancel()
        // The job runs in viewModelScope, so clearing the ViewModel cancels it, as does the next
        // call to this method.
        messageDataTransferProgressJob = viewModelScope.launch {
            // If the use case returns a failure, nothing is launched beyond this call and the
            // progress list is left unchanged. Inside the lambda, the id from each emission
            // shadows the method's id parameter.
            getMessageDataTransferProgressUseCase(id).onSuccess { flow ->
                flow.map { result -> Pair(result.progress, result.id) }
                    .collect { (progress, id) ->
                        repeat(messageDataTransferProgress.size) { index ->
                            if (messageDataTransferProgress[index].first == id) {
                                // Each entry whose first value equals the emitted id gets its
                                // second value replaced, and all duplicates are updated. With
                                // [("a",10),("b",0)] and an emission of progress 40 for "b", the
                                // list becomes [("a",10),("b",40)]. The loop runs over the current
                                // size, so it never adds or removes entries, and emitted ids with
                                // no entry are ignored.
                                messageDataTransferProgress[index] = messageDataTransferProgress[index].copy(second = progress)
                            }
                        }
                    }
            }
        }
    }

    /**
     * The getter asks AppScopeProvider on every access instead of caching the scope.
     */
    private val appScope: CoroutineScope
        get() = AppScopeProvider.scope()

    /**
     * The non-null assertion throws NullPointerException when the provider has no application.
     * addInlineFormMessage reads string resources through this property, so it depends on the
     * provider already holding one.
     */
    private val application: Application
        get() = MobilistenInitProvider.application()!!

}
