/*
 * Function object that hands each chat it receives, null included, unchanged to the wrapped
 * callback.
 */
package com.zoho.livechat.android.modules.conversations.ui.viewmodels

import com.zoho.livechat.android.models.SalesIQChat

internal class ChatForwardCallback(
    private val callback: (SalesIQChat?) -> Unit,
) : (SalesIQChat?) -> Unit {
    override fun invoke(chat: SalesIQChat?) {
        callback(chat)
    }
}
