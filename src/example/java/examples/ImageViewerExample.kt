/*
 * Drives the image viewer inside a chat activity under Robolectric and prints what it shows. It
 * first writes two small solid-colored PNGs under the app's files folder for chat-7, one per
 * message. It then adds an ImageViewerFragment for the first image to the chat container and waits
 * for its pager to list both images. From there it reads the toolbar, taps a page, invokes share
 * and download from the toolbar menu, and presses back, printing the result of each step.
 */
package examples

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.pritevan.testing.waitUntil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ImageViewerFragment
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Start of the image viewer: a chat with two images of our own, and the viewer added as the chat adds it. */
@RunWith(RobolectricTestRunner::class)
class ImageViewerExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val folder = File(app.filesDir, "chats/chat-7").apply { mkdirs() }
        for ((name, color) in listOf("msg-1/lobby.png" to Color.BLUE, "msg-2/garden.png" to Color.GREEN)) {
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            // Each image sits in a folder named for its message, and that folder must exist before
            // the stream opens; use closes the stream once the PNG is written.
            File(folder, name).apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val viewer = ImageViewerFragment()
        viewer.arguments = Bundle().apply {
            putString("chat_id", "chat-7")
            putString("message_id", "msg-1")
            putString("display_name", "Front desk")
            putString("file_name", "lobby.png")
            // 26 * 3600 * 1000 ms is 93,600,000 ms, so the message time lies 26 hours in the past.
            putLong("time", System.currentTimeMillis() - 26 * 3600 * 1000L)
        }
        chat.supportFragmentManager.beginTransaction().add(R.id.siq_chat_container, viewer).addToBackStack(null).commit()
        // Runs the commit now, so the fragment's views exist when the pager is looked up next.
        chat.supportFragmentManager.executePendingTransactions()
        val pager = chat.findViewById<ImagePager>(R.id.siq_imagepager)
        waitUntil { pager.adapter?.count == 2 }

        val toolbar = chat.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
        println("title: ${toolbar.title}; subtitle: ${toolbar.subtitle}")
        println("pages: ${pager.adapter!!.count}; menu: ${(0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).title }}")
        pager.getChildAt(0).performClick()
        // Runs the work the tap posted to the main thread before the toolbar's visibility is read.
        ShadowLooper.idleMainLooper()
        println("after a tap the toolbar is ${if (toolbar.isShown) "shown" else "hidden"}")
        toolbar.menu.performIdentifierAction(R.id.share_image, 0)
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("share: ${send.type} ${send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)}")
        toolbar.menu.performIdentifierAction(R.id.download_image, 0)
        println("download: ${shadowOf(app.contentResolver).insertStatements.map { it.contentValues }}")
        chat.onBackPressedDispatcher.onBackPressed()
        println("after back the viewer is ${if (viewer.isAdded) "open" else "closed"}")
    }
}
