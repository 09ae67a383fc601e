package com.pritevan.feature.inboxmessage.ui.feed

import android.graphics.BitmapFactory
import com.pritevan.cordialsdk.databinding.ItemInboxMessageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.coroutines.Continuation

/** A card's image load from a URL: downloaded and decoded off the main thread, then shown. */
class d_2(
    private val imageUrl: String,
    holder: InboxMessageAdapter.InboxMessageCardViewHolder,
    private val binding: ItemInboxMessageBinding,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        binding.ivInboxMessageImage.setImageBitmap(bitmap)
    }
}
