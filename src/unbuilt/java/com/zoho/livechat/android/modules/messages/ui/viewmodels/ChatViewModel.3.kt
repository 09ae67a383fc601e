/*
 * Carries a conversation forward when the pre-chat form and the department's status disagree, and
 * starts chats through the trigger endpoint. The form fallback reads the latest question message,
 * the chat, its department and the current form message. It then checks the form's fields against
 * visitor data kept in preferences and a stored set of field keys already asked. From that it adds
 * the inline form, starts or leaves the conversation as missed, sends an already known answer as
 * context, or posts the next form question. The class fields chatId and acknowledgementKey are the
 * lookup keys these steps share.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import Dj.TriggerRequest
import Gj.AppContext
import Ii.TriggerTracker
import Oi.Preferences
import Qj.DepartmentUtil
import status.AppStatus
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import ck.StringUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import hh.Clock
import hh.SessionInfo
import ii.ConversationNotActive
import ii.SalesIQError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import listeners.ChatError
import ti.PreferenceKey

/**
 * Keep stops code shrinking from removing or renaming the class, so it can still be found by name
 * at runtime.
 */
@Keep
class ChatViewModel : ViewModel() {

    /**
     * Used with acknowledgementKey to look up question messages, and at the end of the fallback to
     * reload that conversation's draft.
     */
    private var chatId: String? = null
    /**
     * Also the fallback key for finding the chat when no SalesIQChat is passed in; initiateTrigger
     * passes null to setAcknowledgementKey when the trigger fails.
     */
    private var acknowledgementKey: String? = null

    /**
     * Continues the pre-chat form once the form and the department status differ: asks the next
     * form question, sends an already known answer as context, or starts the conversation (or
     * leaves it as missed) depending on the department's status.
     */
    private suspend fun handleFormAndDepartmentStatusDiffersFallback(
        salesIQChat: SalesIQChat?,
        appStatus: AppStatus?,
        callback: () -> Unit
    ) {
        // Takes the first item of the first collection the use case returns, so the fallback acts
        // only on that one question message.
        val question = getGetMessagesUseCase()
            .invoke(acknowledgementKey, chatId, Message.Type.Question)
            .data
            ?.firstOrNull()
            ?.firstOrNull()
        val chat = salesIQChat ?: LiveChatUtil.getChatWithAnyId(acknowledgementKey)
        val department = DepartmentUtil.getDepartment(chat?.deptid)
        val currentFormMessage = getGetCurrentFormMessageUseCase().invoke().data
        // Department and current form message are already read by now, but with no question or
        // chat nothing is changed.
        if (question == null || chat == null) {
            return
        }
        // The safe cast gives null when no set is stored or the stored set is not a HashSet. Every
        // form field then counts as unanswered, and a new set is made further down.
        val requestedMessages = Preferences.getStringSet(
            PreferenceKey.OngoingConversationContextRequestedMessages,
            null
        ) as? HashSet<String>
        // Stays false only if every form field was already asked and is either skippable or has a
        // known value. It also stays false when the form is null or empty.
        var hasUnansweredField = false
        // The form can be fetched only with an app status, so a null appStatus leaves form null
        // and skips the field scan.
        val form = appStatus?.let { getGetFormUseCase().invoke(it).data }
        form?.messages?.forEach { formMessage ->
            val fieldValue = handleFormAndDepartmentStatusDiffersFallbackGetFieldValue(chat, this, formMessage)
            if (requestedMessages != null) {
                val key = formMessage.meta?.inputCard?.type?.let { Form.Message.Meta.InputCard.Type.getKey(it) }
                // Example: the name and email keys are both in the set, a name is stored and email
                // is skippable. Both fields hit the return, so the form counts as fully answered.
                if (requestedMessages.contains(key)) {
                    // Already requested fields that are skippable or already answered need no question
                    if (formMessage.meta?.isSkippable == true || StringUtil.isNotNullOrEmpty(fieldValue)) {
                        return@forEach
                    }
                }
            }
            hasUnansweredField = true
        }
        // With a form but no current form message, the inline form is added and the question is
        // marked Sent instead of asking a field.
        if (currentFormMessage == null && form != null) {
            addInlineFormMessage(chat)
            updateMessageStatusAsync(question.chatId, question.id, Message.Status.Sent)
            return
        }
        // Reaching here with a null currentFormMessage means the form is also null, because the
        // branch above returned otherwise. Either way the form is done and the department decides
        // what happens next.
        if (!hasUnansweredField || currentFormMessage == null) {
            if (department?.id == null) {
                LiveChatUtil.log("Department Id is null")
                LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.General("Department Id is null"))
                return
            }
            LiveChatUtil.setFormContextCompleted()
            // A null isOnline counts as offline, so the chat is left as missed rather than
            // started.
            if (department.isOnline == true) {
                startNewConversation(
                    chat.convID,
                    department.id,
                    chat.status,
                    chat.attenderEmail,
                    chat.attenderid,
                    chat.isBotAttender,
                    callback
                )
                return
            }
            if (question.content == null) {
                LiveChatUtil.log("Question content is null")
                LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.General("Question content is null"))
                return
            }
            // The question's text goes with the missed conversation as the visitor's message.
            leaveAsMissedConversation(chat.chid, chat.convID, department.id, question.content!!, SessionInfo.get()) {}
            return
        }
        // From here the form is still running: context is marked started, auto-reply is turned on,
        // and the question is sent before the current field is handled.
        LiveChatUtil.setFormContextStarted()
        Preferences.putBoolean(PreferenceKey.IsOngoingConversationContextAutoReplyOn, true).commit()
        sendPreChatFormQuestion(chat, question, appStatus, false)
        if (currentFormMessage.meta == null) {
            LiveChatUtil.log("Form meta is null")
            LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.General("Form meta is null"))
            return
        }
        val inputCardType = currentFormMessage.meta.inputCard?.type
        var fieldValue = handleFormAndDepartmentStatusDiffersFallbackGetFieldValue(chat, this, currentFormMessage)
        val messageType: Message.Type
        // Example: a skippable phone field with no stored phone becomes a Skip message with the
        // value "-". That value is non-empty, so it can pass the check below.
        if (fieldValue.isNullOrEmpty() && currentFormMessage.meta.isSkippable == true) {
            messageType = Message.Type.Skip
            fieldValue = "-"
        } else {
            messageType = Message.Type.Text
        }
        var isRequested = false
        if (requestedMessages != null &&
            requestedMessages.contains(inputCardType?.let { Form.Message.Meta.InputCard.Type.getKey(it) })
        ) {
            isRequested = true
        }
        // A value is sent on its own only if this field was asked before or is the department
        // field. Any other field is asked as a new form message below.
        if ((isRequested || currentFormMessage.meta.fieldName == "department") &&
            StringUtil.isNotNullOrEmpty(fieldValue)
        ) {
            if (chat.chid == null) {
                LiveChatUtil.log("Chat Id is null")
                LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.General("Chat Id is null"))
                return
            }
            // The current clock value, as a string, becomes the id of the context message.
            val messageId = Clock.now().toString()
            val result = getSendContextMessage().invoke(
                chat.convID,
                chat.chid!!,
                fieldValue,
                messageId,
                messageType,
                true,
                true,
                true
            )
            if (result.isSuccess) {
                sendRefreshBroadCast(chat.chid, chat.convID)
            }
            val module = SalesIQError.Module.Messages
            // Only ConversationNotActive gets handled: the conversation is then restarted or left
            // as missed, just as in the completed-form branch. Other errors end the method with
            // nothing more done.
            if (!result.isSuccess) {
                val error = result.error?.let { SalesIQError.from(it, module) } ?: SalesIQError.Fallback
                if (error == ConversationNotActive) {
                    if (department?.id == null) {
                        LiveChatUtil.log("Department Id is null")
                        LiveChatUtil.triggerChatListener("CHAT_ERROR", chat, ChatError.General("Department Id is null"))
                        return
                    }
                    if (department.isOnline == true) {
                        startNewConversation(
                            chat.convID,
                            department.id,
                            chat.status,
                            chat.attenderEmail,
                            chat.attenderid,
                            chat.isBotAttender,
                            callback
                        )
                    } else {
                        if (question.content == null) {
                            LiveChatUtil.log("Question content is null")
                            LiveChatUtil.triggerChatListener(
                                "CHAT_ERROR",
                                chat,
                                ChatError.General("Question content is null")
                            )
                            return
                        }
                        leaveAsMissedConversation(
                            chat.chid,
                            chat.convID,
                            department.id,
                            question.content,
                            SessionInfo.get()
                        ) {}
                    }
                }
            }
            return
        }
        // The question is marked Sent before the form message is added, even if adding it fails.
        updateMessageStatusAsync(question.chatId, question.id, Message.Status.Sent)
        val addResult = getAddMessageUseCase().invoke(chat, currentFormMessage)
        if (addResult.isSuccess) {
            loadDraftIntoConversation(chat.chid)
            // Remember that this field has been asked in the ongoing conversation
            val requested = requestedMessages ?: HashSet()
            inputCardType?.let { Form.Message.Meta.InputCard.Type.getKey(it) }?.let { requested.add(it) }
            // The updated key set is written back, so the next run treats this field as already
            // asked.
            Preferences.putStringSet(PreferenceKey.OngoingConversationContextRequestedMessages, requested).save(true)
        }
        // Runs whether or not adding the message worked, and only when the view model has a
        // chatId.
        chatId?.let { loadDraftIntoConversation(it) }
    }

    /**
     * Resolves the value for a given form [message] based on its input card type.
     *
     * Supported field types include:
     * - Visitor name, email, phone (from preferences)
     * - Department (from the chat object)
     * - Campaign subscription
     *
     * Returns `null` if the field cannot be mapped to a known source.
     */
    private fun handleFormAndDepartmentStatusDiffersFallbackGetFieldValue(
        chat: SalesIQChat,
        model: ChatViewModel,
        message: Form.Message
    ): String? {
        val inputCardType = message.meta?.inputCard?.type
        // The branches run in order, so a field typed as visitor name, email or phone uses that
        // value even if its fieldName is "department".
        return when {
            inputCardType == Form.Message.Meta.InputCard.Type.VisitorName -> {
                val name = Preferences.getString(PreferenceKey.VisitorName)
                // A stored name that LiveChatUtil.isAnnonVisitorbyName accepts is treated as no
                // answer, so the name question is still asked.
                name.takeIf { !LiveChatUtil.isAnnonVisitorbyName(it) }
            }
            inputCardType == Form.Message.Meta.InputCard.Type.VisitorEmail -> {
                Preferences.getString(PreferenceKey.VisitorEmail)
            }
            inputCardType == Form.Message.Meta.InputCard.Type.VisitorPhone -> {
                Preferences.getString(PreferenceKey.VisitorPhone)
            }
            message.meta?.fieldName == "department" -> {
                chat.departmentName.takeIf { StringUtil.isNotNullOrEmpty(it) }
            }
            inputCardType == Form.Message.Meta.InputCard.Type.Campaign -> {
                // With no stored subscription choice the field has no value. Otherwise the text is
                // the localized subscribed or unsubscribed string, read through the model's
                // application.
                if (Preferences.contains(PreferenceKey.IsCampaignSuggestionsSubscribed)) {
                    if (Preferences.getBoolean(PreferenceKey.IsCampaignSuggestionsSubscribed)) {
                        model.getApplication().getString(R.string.campaign_suggestions_subscribed)
                    } else {
                        model.getApplication().getString(R.string.campaign_suggestions_unsubscribed)
                    }
                } else null
            }
            else -> null
        }
    }

    /**
     * Initiates a new chat session via the trigger endpoint.
     *
     * - On success: invokes [invokeStartChatCallback].
     * - On failure: invokes [invokeStartChatCallbackFailure], then clears [acknowledgementKey].
     * - Always: reports the handled trigger to [TriggerTracker].
     *
     * @return The [SalesIQResult] from the trigger endpoint.
     */
    private suspend fun initiateTrigger(
        triggerRequest: TriggerRequest,
        trigger: String,
        type: String,
        status: String,
        hasUserInteracted: Boolean,
        triggerId: String? = null,
        unauthFlow: Boolean = false,
        hideJwt: Boolean = false,
        hidePreChat: Boolean = false
    ): SalesIQResult<String> {
        // The request and both callbacks run on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            // preChatStart is the opposite of hidePreChat, so by default the pre-chat form starts
            // with the trigger. The icon is converted from the current app context.
            val result = getInitiateTrigger().invoke(
                initiateTriggerDelegate = triggerRequest,
                triggerId = triggerId,
                type = type,
                trigger = trigger,
                icon = ZohoSalesIQ.Converter.convert(AppContext.getCurrent()),
                status = status,
                hasUserInteracted = hasUserInteracted,
                unauthFlow = unauthFlow,
                hideJwt = hideJwt,
                preChatStart = !hidePreChat
            )

            if (result.isSuccess) {
                invokeStartChatCallback(trigger)
            } else {
                // The cast expects a failed result to carry a SalesIQResult.Error.
                invokeStartChatCallbackFailure(trigger, result.error as SalesIQResult.Error)
                setAcknowledgementKey(null)
            }

            // The trigger is reported after its callback on both paths, and then the raw result is
            // returned to the caller.
            TriggerTracker.onTriggerHandled(trigger)
            result
        }
    }
}
