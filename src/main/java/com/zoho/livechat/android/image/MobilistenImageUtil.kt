package com.zoho.livechat.android.image

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Saves a chat image to the device's pictures, or shares it. */
object MobilistenImageUtil {

    /** Adds the image, the file or else the bitmap, to the pictures under fileName. */
    @JvmStatic
    fun saveImage(context: Context, bitmap: Bitmap?, fileName: String, file: File?) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType(fileName.substringAfterLast('.')))
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes(bitmap, file)) }
    }

    /** Offers the image file to other apps; extension, such as ".jpg", gives its type. */
    @JvmStatic
    fun shareImage(context: Context, extension: String, bitmap: Bitmap?, file: File?) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", file ?: return)
        val send = Intent(Intent.ACTION_SEND).setType(mimeType(extension.removePrefix(".")))
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun mimeType(extension: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "image/*"

    private fun bytes(bitmap: Bitmap?, file: File?): ByteArray = file?.readBytes()
        ?: ByteArrayOutputStream().also { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
