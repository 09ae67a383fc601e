/*
 * Opens the inbox feed screen under Robolectric with three inbox entries on the test backend, and
 * prints what the screen shows. The entries differ in read state and in which preview fields they
 * carry. The screen gets its options as a serialized extra inside a nested bundle. The test waits
 * for the list to hold all three entries and for every entry to be read on the backend. It then
 * lays the list out, prints each card's visible texts, and prints the requests the backend saw.
 */
package examples

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pritevan.cordialsdk.R
import com.pritevan.feature.inboxmessage.ui.feed.InboxFeedActivity
import com.pritevan.feature.inboxmessage.ui.feed.InboxMessageAdapter
import com.pritevan.feature.inboxmessage.ui.feed.model.InboxFeedOptions
import com.pritevan.testing.WithBackend
import com.pritevan.testing.waitUntil
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start of the inbox feed: the backend stand-in with a few messages, then the screen, as Android opens it. */
@RunWith(RobolectricTestRunner::class)
class InboxFeedExample : WithBackend() {


    @Test
    fun run() {
        // org.json drops a key whose value is put as null, so the second entry has no cta and the
        // third has only a title.
        fun preview(title: String, description: String?, cta: String?) =
            JSONObject().put("title", title).put("description", description).put("cta", cta)
        backend.inbox.add(JSONObject().put("mcID", "m1").put("isRead", false)
            .put("previewData", preview("Pool opens Monday", "Bring your resident card.", "See hours")))
        backend.inbox.add(JSONObject().put("mcID", "m2").put("isRead", false)
            .put("previewData", preview("Rent reminder", "Due on the 1st.", null)))
        backend.inbox.add(JSONObject().put("mcID", "m3").put("isRead", true)
            .put("previewData", preview("Welcome home", null, null)))

        val bundle = Bundle()
        bundle.putSerializable("inbox_feed_options", InboxFeedOptions("My inbox"))
        val intent = Intent(RuntimeEnvironment.getApplication(), InboxFeedActivity::class.java).putExtra("bundle", bundle)
        val activity = Robolectric.buildActivity(InboxFeedActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_inbox_messages)
        val adapter = list.adapter as InboxMessageAdapter
        waitUntil { adapter.itemsList.size == 3 && backend.inbox.all { it.getBoolean("isRead") } }

        println("screen title: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        // Gives the list a fixed 480 by 800 size; without a layout pass no view holders exist,
        // findViewHolderForAdapterPosition returns null, and the !! below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        for (i in 0 until adapter.itemsList.size) {
            val card = list.findViewHolderForAdapterPosition(i)!!.itemView
            // Only visible text views are kept, so a card that hides a field prints fewer parts.
            val texts = listOf(R.id.tv_inbox_message_title, R.id.tv_inbox_message_subtitle, R.id.tv_inbox_message_cta)
                .map { card.findViewById<TextView>(it) }.filter { it.isShown }.map { it.text }
            println("card ${adapter.itemsList[i].mcID}: " + texts.joinToString(" | "))
        }
        println("backend requests: " + backend.requests)
    }
}
