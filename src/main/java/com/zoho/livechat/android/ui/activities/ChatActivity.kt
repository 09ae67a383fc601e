package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zoho.livechat.android.R

/**
 * The chat screen, reduced to what its fragments need: its toolbar and a container that the chat
 * adds its screens to, such as the image viewer.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_chat)
        toolbar = findViewById(R.id.siq_chat_toolbar)
    }

    fun setToolBarVisibility(visibility: Int) {
        toolbar.visibility = visibility
    }
}
