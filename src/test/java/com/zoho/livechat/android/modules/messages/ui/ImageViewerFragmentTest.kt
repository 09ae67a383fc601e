/*
 * Checks the chat image viewer fragment inside ChatActivity, using two PNGs written to the chat's
 * files folder before each test. open() adds the fragment with the arguments the chat would pass
 * and waits until the pager has loaded the expected number of pages. The tests cover the toolbar
 * title and date text, sharing through a chooser, saving to MediaStore, and the storage permission
 * request below Android 10. They also cover an empty chat, toggling the toolbar by tapping, and
 * leaving the viewer. Image widths of 8 and 9 pixels tell the two files apart.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<ChatActivity>
    private lateinit var chat: ChatActivity
    private lateinit var viewer: ImageViewerFragment

    @Before
    fun saveChatImages() {
        // The layout is chats/<chatId>/<messageId>/<fileName>, which the shared content URI below
        // mirrors.
        val folder = File(app.filesDir, "chats/chat-1").apply { mkdirs() }
        listOf("first.png", "second.png").forEachIndexed { i, name ->
            val file = File(folder, "m-${i + 1}/$name").apply { parentFile!!.mkdirs() }
            file.outputStream().use {
                // Widths 8 + i give first.png 8 px and second.png 9 px, so a page's bitmap width
                // identifies its file.
                Bitmap.createBitmap(8 + i, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // Gives the two files distinct modification times, 1,000,000 ms for first.png and
            // 2,000,000 ms for second.png.
            file.setLastModified(1_000_000L * (i + 1))
        }
    }

    /** Opens the viewer inside the chat screen as the chat adds it. */
    private fun open(time: Long = System.currentTimeMillis(), chatId: String = "chat-1", images: Int = 2) {
        // setup() drives the activity through create, start and resume before the fragment is
        // added.
        screen = Robolectric.buildActivity(ChatActivity::class.java).setup()
        chat = screen.get()
        viewer = ImageViewerFragment()
        viewer.arguments = Bundle().apply {
            putString("chat_id", chatId)
            putString("message_id", "m-2")
            putString("display_name", "Ann Lee")
            putString("file_name", "second.png")
            putLong("time", time)
        }
        // The back stack entry lets back press or the toolbar's back button remove the viewer.
        chat.supportFragmentManager.beginTransaction().add(R.id.siq_chat_container, viewer).addToBackStack(null).commit()
        // The pager fills asynchronously. For a chat with no folder, images is 0 and the wait ends
        // once the adapter reports no pages.
        waitUntil { pager().adapter?.count == images }
    }

    private fun pager() = chat.findViewById<ImagePager>(R.id.siq_imagepager)

    private fun toolbar() = chat.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)

    @Test
    fun showsTheChatImagesWithNameAndDayAndTime() {
        val now = System.currentTimeMillis()
        open(now)
        // Opens at the requested message's image; both pages show their own file.
        assertEquals("m-2", viewer.viewModel.messagesFlow.value[pager().currentItem].id)
        // Pager children are not guaranteed to be in page order, so the widths are sorted before
        // comparing.
        assertEquals(listOf(8, 9), (0 until pager().childCount)
            .map { ((pager().getChildAt(it) as ImageView).drawable as BitmapDrawable).bitmap.width }.sorted())
        assertEquals("Ann Lee", toolbar().title)
        assertEquals("Today, ${formattedTime(now)}", toolbar().subtitle.toString())
        // The chat's own toolbar stays hidden while the viewer is shown.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.siq_chat_toolbar).visibility)

        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.timeInMillis
        assertEquals("Yesterday", viewer.getDateDifference(yesterday))
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        // Earlier years add a two-digit year to the month and day.
        assertEquals(SimpleDateFormat("MMM dd, yy", Locale.getDefault()).format(lastYear), viewer.getDateDifference(lastYear))
        // Only the day and hour are reset, so this is some minute of the first hour of 1 January.
        val startOfYear = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0) }
        // In the first days of January this time would fall on today or yesterday, so the check
        // for a same-year month and day is skipped then.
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
        // The stream points through the app's file provider authority at the same relative path
        // the file was written to.
        assertEquals("content://com.seldebex.mobile.residentapp.siqfileprovider/chats/chat-1/m-2/second.png", shared.toString())

        toolbar().menu.performIdentifierAction(R.id.download_image, 0)
        // A single insert shows that one download produced exactly one MediaStore row.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("second.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // Another image, named otherwise, once swiped to.
        pager().setCurrentItem(0, false)
        toolbar().menu.performIdentifierAction(R.id.download_image, 0)
        assertEquals("first.png", savedNames().last())
    }

    private fun savedNames() = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }

    @Test
    fun downloadBeforeAndroid10AsksForStorageOnceThenSavesTheShownImage() {
        val sdk = Build.VERSION.SDK_INT
        // Makes the viewer take its pre-Android 10 path. The finally block restores the real value
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            open()
            val saved = ByteArrayOutputStream()
            // With the next insert id set to 1, the inserted row's URI matches the stream
            // registered on the following line, so the written bytes can be captured.
            shadowOf(app.contentResolver).setNextDatabaseIdForInserts(1)
            shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
            toolbar().menu.performIdentifierAction(R.id.download_image, 0)
            val request = shadowOf(chat).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            // The dialog covers the screen while the user grants storage.
            screen.pause()
            // The grant is made while paused, and the result is delivered before resume, as the
            // system dialog would do.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            @Suppress("DEPRECATION")
            chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            screen.resume()
            // The pending download runs after the grant and saves the image that was shown when it
            // was requested.
            assertEquals(listOf("second.png"), savedNames())
            // The saved byte count equals the file size on disk, so the whole file was written.
            assertEquals(File(app.filesDir, "chats/chat-1/m-2/second.png").length(), saved.size().toLong())

            pager().setCurrentItem(0, false)
            toolbar().menu.performIdentifierAction(R.id.download_image, 0)
            // The second download saves at once, with no second permission round before the
            // insert.
            assertEquals(listOf("second.png", "first.png"), savedNames())
            chat.onBackPressedDispatcher.onBackPressed()
            // Leaving the viewer shows the chat toolbar again.
            assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.siq_chat_toolbar).visibility)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun menuBeforeAnyImageDoesNothing() {
        // No folder exists for this chat id, so the pager stays empty.
        open(chatId = "chat-without-images", images = 0)
        toolbar().menu.performIdentifierAction(R.id.share_image, 0)
        toolbar().menu.performIdentifierAction(R.id.download_image, 0)
        assertNull(shadowOf(app).nextStartedActivity)
        // With no image, neither menu action starts an activity or inserts a row.
        assertEquals(emptyList<String>(), savedNames())
    }

    @Test
    fun tapOnTheImageTogglesTheToolbar() {
        open()
        pager().getChildAt(0).performClick()
        // Idling the main looper runs any queued visibility change before the toolbar is checked.
        ShadowLooper.idleMainLooper()
        // The toolbar is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, toolbar().visibility)
        pager().getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, toolbar().visibility)
    }

    @Test
    fun backLeavesTheViewer() {
        open()
        // The toolbar's navigation button is its only ImageButton child.
        val back = (0 until toolbar().childCount).map { toolbar().getChildAt(it) }.filterIsInstance<ImageButton>().single()
        back.performClick()
        ShadowLooper.idleMainLooper()
        // The fragment is removed from the container, not only hidden.
        assertNull(chat.supportFragmentManager.findFragmentById(R.id.siq_chat_container))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.siq_chat_toolbar).visibility)
    }
}
