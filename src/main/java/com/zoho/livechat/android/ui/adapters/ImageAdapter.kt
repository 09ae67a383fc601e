/*
 * Backs the image viewer's pager. Each page is an ImageView decoded from one message's file, and
 * every page is rebuilt after updateFiles swaps the list.
 */
package com.zoho.livechat.android.ui.adapters

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel.ImageMessage

/** One page per image; a tap on an image sends the local broadcast "201". */
class ImageAdapter(private val activity: FragmentActivity, private var files: List<ImageMessage>) : PagerAdapter() {

    fun updateFiles(files: List<ImageMessage>) {
        this.files = files
        notifyDataSetChanged()
    }

    override fun getCount(): Int = files.size

    /**
     * The object for each page is the ImageView itself, so a view matches its page only by
     * identity.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    /** Pages are rebuilt on every update, so a changed list never shows a stale image. */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        // Decodes on the calling thread at the file's full size. A file that can't be decoded
        // gives a null bitmap and an empty page.
        imageView.setImageBitmap(BitmapFactory.decodeFile(files[position].file.path))
        imageView.setOnClickListener {
            // Goes through LocalBroadcastManager, so only receivers registered with it in this
            // process get the tap.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // instantiateItem returned the view itself, so the item can be removed as it is.
        container.removeView(item as View)
    }
}
