package com.pritevan.feature.inboxmessage.ui.feed

import android.graphics.BitmapFactory
import com.pritevan.cordialsdk.databinding.ItemInboxMessageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** A card's image load from a URL: downloaded and decoded off the main thread, then shown. */
class UrlImageLoad(
    private val imageUrl: String,
    private val binding: ItemInboxMessageBinding
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        binding.ivInboxMessageImage.setImageBitmap(bitmap)
    }
}
