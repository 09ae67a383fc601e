package com.pritevan.feature.inboxmessage.ui.feed

import android.graphics.BitmapFactory
import com.pritevan.cordialsdk.databinding.ItemInboxMessageBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A card's image load from a local file: decoded off the main thread, then shown. */
class LocalImageLoad(
    private val imagePath: String,
    private val binding: ItemInboxMessageBinding
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(imagePath) }
        binding.ivInboxMessageImage.setImageBitmap(bitmap)
    }
}
