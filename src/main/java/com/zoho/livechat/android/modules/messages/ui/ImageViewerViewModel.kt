package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/** A chat's image messages, read from the chat's image folder on the device. */
class ImageViewerViewModel(application: Application) : AndroidViewModel(application) {

    /** One image message of a chat: its id and its file. */
    class ImageMessage(val id: String, val file: File)

    private val messages = MutableStateFlow<List<ImageMessage>>(emptyList())
    val messagesFlow: StateFlow<List<ImageMessage>> = messages

    /** Emits the images kept in files/chats/<chatId>/<message id>/, one a message, oldest first. */
    fun loadMessages(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val folder = File(getApplication<Application>().filesDir, "chats/$chatId")
            val files = folder.listFiles()?.mapNotNull { it.listFiles()?.firstOrNull(File::isFile) }.orEmpty()
            messages.value = files.sortedWith(compareBy({ it.lastModified() }, { it.name }))
                .map { ImageMessage(it.parentFile!!.name, it) }
        }
    }
}
