package com.pritevan.feature.inboxmessage.ui.feed

import android.graphics.BitmapFactory
import com.pritevan.cordialsdk.databinding.ItemInboxMessageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/** A card's image load from a local file: decoded off the main thread, then shown. */
class b_2(
    private val imagePath: String,
    holder: InboxMessageAdapter.InboxMessageCardViewHolder,
    private val binding: ItemInboxMessageBinding,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(imagePath) }
        binding.ivInboxMessageImage.setImageBitmap(bitmap)
    }
}
