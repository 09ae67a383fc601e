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

    /** One image message of a chat: its file. */
    class ImageMessage(val file: File)

    private val messages = MutableStateFlow<List<ImageMessage>>(emptyList())
    val messagesFlow: StateFlow<List<ImageMessage>> = messages

    /** Emits the images kept in files/chats/<chatId>/, oldest first. */
    fun loadMessages(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val folder = File(getApplication<Application>().filesDir, "chats/$chatId")
            val files = folder.listFiles()?.filter { it.isFile }.orEmpty()
            messages.value = files.sortedWith(compareBy({ it.lastModified() }, { it.name })).map { ImageMessage(it) }
        }
    }
}
