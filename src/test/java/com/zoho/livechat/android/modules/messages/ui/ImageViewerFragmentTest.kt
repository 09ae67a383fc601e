package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.pritevan.testing.waitUntil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.salesiqembed.ktx.formattedTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var chat: ChatActivity
    private lateinit var viewer: ImageViewerFragment

    @Before
    fun saveChatImages() {
        val folder = File(app.filesDir, "chats/chat-1").apply { mkdirs() }
        listOf("first.png", "second.png").forEachIndexed { i, name ->
            File(folder, name).outputStream().use {
                Bitmap.createBitmap(8 + i, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            File(folder, name).setLastModified(1_000_000L * (i + 1))
        }
    }

    /** Opens the viewer inside the chat screen as the chat adds it. */
    private fun open(time: Long = System.currentTimeMillis()) {
        chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        viewer = ImageViewerFragment()
        viewer.arguments = Bundle().apply {
            putString("chat_id", "chat-1")
            putString("message_id", "m-2")
            putString("display_name", "Ann Lee")
            putString("file_name", "second.png")
            putLong("time", time)
        }
        chat.supportFragmentManager.beginTransaction().add(R.id.siq_chat_container, viewer).addToBackStack(null).commit()
        waitUntil { pager().adapter?.count == 2 }
    }

    private fun pager() = chat.findViewById<ImagePager>(R.id.siq_imagepager)

    private fun toolbar() = chat.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)

    @Test
    fun showsTheChatImagesWithNameAndDayAndTime() {
        val now = System.currentTimeMillis()
        open(now)
        assertEquals(8, ((pager().getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.width)
        assertEquals("Ann Lee", toolbar().title)
        assertEquals("Today, ${formattedTime(now)}", toolbar().subtitle.toString())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.siq_chat_toolbar).visibility)

        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.timeInMillis
        assertEquals("Yesterday", viewer.getDateDifference(yesterday))
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        assertEquals(SimpleDateFormat("MMM dd, yy", Locale.getDefault()).format(lastYear), viewer.getDateDifference(lastYear))
        val startOfYear = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0) }
        if (startOfYear.timeInMillis < Calendar.getInstance().apply { add(Calendar.DATE, -2) }.timeInMillis) {
            assertEquals(SimpleDateFormat("MMM dd", Locale.getDefault()).format(startOfYear.timeInMillis),
                viewer.getDateDifference(startOfYear.timeInMillis))
        }
    }

    @Test
    fun shareSendsTheCurrentImageToAChooserAndDownloadSavesIt() {
        open()
        pager().setCurrentItem(1, false)
        toolbar().menu.performIdentifierAction(R.id.share_image, 0)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.seldebex.mobile.residentapp.siqfileprovider/chats/chat-1/second.png", shared.toString())

        toolbar().menu.performIdentifierAction(R.id.download_image, 0)
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("second.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun tapOnTheImageTogglesTheToolbar() {
        open()
        pager().getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.INVISIBLE, toolbar().visibility)
        pager().getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, toolbar().visibility)
    }

    @Test
    fun backLeavesTheViewer() {
        open()
        val back = (0 until toolbar().childCount).map { toolbar().getChildAt(it) }.filterIsInstance<ImageButton>().single()
        back.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(chat.supportFragmentManager.findFragmentById(R.id.siq_chat_container))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.siq_chat_toolbar).visibility)
    }
}
