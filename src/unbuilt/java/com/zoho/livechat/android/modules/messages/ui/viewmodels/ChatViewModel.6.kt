/*
 * A view model that forwards chat screen actions to use cases. Most actions are launched in
 * appScope; only the multiple-chat check uses viewModelScope, and a few queries run inline or
 * block on IO. Leaving a missed conversation is the main path. Its result drives the start-chat
 * callbacks, toasts, a refresh broadcast and a listener event. On four known errors it instead
 * resyncs brand status and forms before a fallback. Fields hold the acknowledgement key, the chat
 * id, the reply target and progress flags, which callers read through the getters.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import acknowledgements.AcknowledgementKeyStore
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import appinfo.DebugInfoData
import brandstatus.BrandStatusType
import com.zoho.livechat.android.StringResources
import com.zoho.livechat.android.modules.common.domain.entities.Form
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageAction
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import conversationusecases.GetFlowMessage
import departments.resolveDepartment
import errors.AppError
import errors.ChatNotFound
import errors.ForceCancelForm
import errors.InvalidVisitor
import errors.MultipleChatNotAllowed
import extensions.orFalse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import localization.localizedMessage
import statusutils.isIntroductionForm
import statusutils.missedChatMessageKey
import triggers.TriggerType

@Keep
class ChatViewModel : ViewModel() {

    /**
     * Read only by the two form-completion checks at the end of the class.
     */
    private var acknowledgementKey: String? = null

    /**
     * Used as the fallback chat in getStatusMessage and by the draft loader, which does nothing
     * while this is null.
     */
    var chatId: String? = null

    // Reply message id
    private var replyMessageUId: MutableStateFlow<String?>? = null

    // Chat Opening Api request - if already a chat opening api called
    private var isChatOpeningApiInProgress: Boolean? = null

    private var isInitialTranscriptCallCompleted: Boolean = false
    private var isMessagesReceivedAfterFirstApi: Boolean = false

    fun invokeStartChatCallbackAsync(acknowledgementKey: String){
        appScope.launch{
            invokeStartChatCallback(acknowledgementKey)
        }
    }

    /**
     * Because this runs in viewModelScope, onComplete is not called if that scope is cancelled
     * before the check finishes.
     */
    fun isMultipleChatRestrictedAsync(onComplete:(Boolean)->Unit){
        viewModelScope.launch{
            onComplete(isMultipleChatRestricted())
        }
    }

    fun join(chatId: String, conversationId: String) {
        appScope.launch {
            joinConversation(chatId, conversationId)
        }
    }

    fun loadDraftIntoConversationAsync(){
        appScope.launch {
            chatId?.let { loadDraftIntoConversation(it) }
        }
    }

    fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        token: String?,
        cancel: (() -> Unit)?
    ) {
        appScope.launch {
            val result =
                leaveAsMissedConversation.invoke(chatId, acknowledgementKey, departmentId, message, token)
            // Success path: the start-chat callback, a toast, a refresh broadcast and a
            // CHAT_MISSED listener event run in that order.
            if(result.isSuccess){
                val response = result.data as LeaveMessageResponse
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                // The form is cleared only when the conversation started, the chat is found
                // locally and it cannot show a queue. For example, a started chat whose
                // canShowQueue() is true sends false.
                val isSuccessClearForm =
                    response.isConversationStarted() && chat != null && !chat.canShowQueue()
                invokeStartChatCallback(acknowledgementKey)
                MobilistenUtil.showToastMessage(localizedMessage(missedChatMessageKey()))
                sendRefreshBroadCast(
                    response.getChatId(), acknowledgementKey, isSuccessClearForm
                )
                LiveChatUtil.triggerChatListener("CHAT_MISSED", chat)
            }else{
                // A failure with no error object maps to AppError.Unknown.
                val error = result.error?.let { AppError.from(it, AppError.Module.Conversations) } ?: AppError.Unknown
                invokeStartChatCallbackFailure(acknowledgementKey, result.error as SalesIQResult.Error)
                // For these four errors, brand status is synced first, so the app status read next
                // for the chat's resolved department comes after that sync. The form is then
                // cleared and synced against that status before the fallback, which gets the
                // cancel callback.
                if (error == MultipleChatNotAllowed || error == ChatNotFound || error == InvalidVisitor || error == ForceCancelForm) {
                    val chat = LiveChatUtil.getChatWithAnyId(chatId)
                    syncBrandStatusUseCase(arrayOf(BrandStatusType.Chat))
                    val refreshedAppStatus = getAppStatus(resolveDepartment(chat?.deptid))
                    clearFormUseCase(refreshedAppStatus)
                    syncFormUseCase(true, null, refreshedAppStatus)
                    handleFormAndDepartmentStatusDiffersFallback(chat, refreshedAppStatus, cancel)
                } else {
                    // For any other error, the chat's question message is marked Failure and the
                    // error message is shown.
                    updateMessageStatus(
                        chatId,
                        Message.Type.Question,
                        Message.Status.Failure
                    )
                    MobilistenUtil.showToast(error.message)
                }
            }
            // The key is removed from the store after either outcome.
            AcknowledgementKeyStore.remove(acknowledgementKey)
        }
    }

    fun logDebugInfo(debugInfoData: DebugInfoData) {
        appScope.launch {
            logDebugInfo.invoke(debugInfoData)
        }
    }


    /**
     * Gets the question message of the given chat, blocking the calling thread.
     *
     * @param chatId the chat id
     * @return the question message, or null if there is none
     */
    fun getQuestionBlocking(chatId: String): Message?{
        // Blocks the calling thread until the use case returns and its flow emits once.
        return runBlocking(Dispatchers.IO) {
            // Missing data ends the call with null.
            val questionMessages = getMessagesUseCase(null, chatId, Message.Type.Question).data ?: return@runBlocking null
            val messages = questionMessages.first()
            // A null or empty first emission gives null. For [q1, q2], the result is q1.
            if(messages?.isNotEmpty() != true)
                return@runBlocking null
            else
                messages.first()
        }
    }

    /**
     * A null chatId returns at once, with no toast and no onComplete call.
     */
    fun mailTranscript(chatId: String?, onComplete:(Boolean, Any?)->Unit){
        chatId ?: return
        MobilistenUtil.showToast(StringResources.transcriptSending)
        appScope.launch{
            val result = mailTranscriptUseCase(chatId)
            if(result.isSuccess)
                MobilistenUtil.showToast(StringResources.transcriptSent)
            if(!result.isSuccess){
                val error = result.error
                when(error?.let { AppError.from(it, AppError.Module.Conversations) } ?: AppError.Unknown){
                    // This error still shows the "sent" toast, but onComplete receives false
                    // because the result itself failed.
                    AppError.CliActNeedToMailChat -> {
                        MobilistenUtil.showToast(StringResources.transcriptSent)
                    }

                    else -> {
                        MobilistenUtil.showToast(StringResources.transcriptSendFailed)
                    }
                }
            }

            // Runs after the toast on both outcomes and passes the raw success flag and error.
            onComplete.invoke(result.isSuccess, result.error)
        }
    }

    fun isActionEnabled(messageAction: MessageAction): Boolean {
        // Missing data counts as disabled.
        return messageActionUseCases(messageAction).data.orFalse()
    }

    fun getReplyMessageUId() = replyMessageUId

    /**
     * Uses chid first, then the stored chatId, then an empty id. It returns an empty string when
     * the use case gives no data.
     */
    fun getStatusMessage(chid: String?, type: GetFlowMessage.Type): String = getFlowMessage(chid ?: chatId ?: "", type).data ?: ""

    fun isChatOpeningApiInProgress(): Boolean? = isChatOpeningApiInProgress

    fun isInitialTranscriptCallCompleted() = isInitialTranscriptCallCompleted

    fun isMessagesReceivedAfterFirstApi() = isMessagesReceivedAfterFirstApi


    /**
     * Picks one of two trigger calls and returns its result unchanged.
     */
    suspend fun initiateTriggerApi(
        trigger: TriggerType?,
        triggerId: String?,
        screenName: String?,
        action: String?,
        message: String?,
        isTime: Boolean,
        isTimeOnPageSpent: Boolean,
        isScrolled: Boolean,
        isExitIntent: Boolean
    ): SalesIQResult<*> {
        // Visitor tracking handles triggers that come without a message
        return if (UTSUtil.isTrackingEnabled() && message.isNullOrEmpty()) {
            // Only triggerId, isTime, the null-or-empty message and isExitIntent reach this path.
            // The other arguments are dropped.
            initiateVTSTriggerApi(triggerId, isTime, message, isExitIntent)
        } else {
            initiateTrigger(
                trigger,
                triggerId,
                screenName,
                action,
                isTime,
                message,
                isTimeOnPageSpent,
                isScrolled,
                isExitIntent
            )
        }
    }

    /**
     * Checks whether all form messages have been received for the given chat.
     */
    fun isAllFormMessagesReceived(chatId: String?): Boolean {
        // True if any of three checks holds: an introduction form with neither a stored form nor a
        // current form message, or the stored form or the current form message reporting that all
        // messages have arrived for acknowledgementKey.
        val appStatus = getAppStatus(chatId)
        val form = getFormUseCase(appStatus).data
        // For example, an introduction-form status with no form and a null currentFormMessage
        // returns true without checking messages.
        val isIncompleteFormInvalid =
            (appStatus.isIntroductionForm() && form == null && currentFormMessage == null)
        return isIncompleteFormInvalid || Form.isAllMessagesReceived(form, acknowledgementKey) || Form.Message.isAllMessagesReceived(currentFormMessage, acknowledgementKey)
    }

    fun isAllFormMessagesReceivedForTrigger(chatId: String?): Boolean {
        val appStatus = getAppStatus(chatId)
        val form = getFormUseCase(appStatus).data
        val isIncompleteFormInvalid =
            (appStatus.isIntroductionForm() && form == null && currentFormMessage == null)
        // Identical to the check above except that true is passed to Form.isAllMessagesReceived
        // for the trigger case.
        return isIncompleteFormInvalid || Form.isAllMessagesReceived(form, true, acknowledgementKey) || Form.Message.isAllMessagesReceived(currentFormMessage, acknowledgementKey)
    }
}
