/*
 * Shows a chat's images full screen in a swipeable pager, with a toolbar that can share or save
 * the image on screen. Once the toolbar has been laid out, the fragment reads the chat, message,
 * title, file name and time from its arguments. It asks the activity-scoped view model to load
 * that chat, then collects the view model's flow into the adapter while keeping the pager on the
 * requested or current image. Page changes update currentFile and currentImageId, which the
 * permission callback and later list updates read. onResume and onPause switch translucent bars,
 * the chat toolbar and a local tap receiver on and off, unless a permission dialog is pending.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.zoho.livechat.android.R
import com.zoho.livechat.android.image.MobilistenImageUtil
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.ImageAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ktx.changeStatusAndNavBarVisibility
import com.zoho.salesiqembed.ktx.formattedTime
import com.zoho.salesiqembed.ktx.setSubTitleWithTypeface

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class ImageViewerFragment : BaseFragment() {
    private lateinit var adapter: ImageAdapter
    private lateinit var imagePager: ImagePager
    /**
     * Created once in onViewCreated; onResume and onPause dereference it with !!, so they rely on
     * the view having been created first.
     */
    private var clickReceiver: BroadcastReceiver? = null
    private lateinit var toolbar: Toolbar
    var currentFileName = ""
    var currentImageId = ""
    var currentFile: File? = null
    /**
     * Nullable because the display_name argument may be absent, in which case the toolbar shows no
     * title.
     */
    private var title: String? = ""
    private var chatId = ""
    /**
     * Message time in epoch milliseconds from the arguments, used only for the toolbar subtitle.
     */
    var currentFileTime: Long = 0
    /* MIME type of the currently displayed image */
    var currentFileMimeType = ""
    /**
     * Scoped to the activity, so the loaded messages are shared with the activity and survive this
     * fragment's view being recreated.
     */
    lateinit var viewModel : ImageViewerViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, which
     * registerForActivityResult needs.
     */
    private val permissionRequest: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Uses the file set by the menu handler or a page change, and falls back to the
                // argument file name when no file is known.
                MobilistenImageUtil.saveImage(requireContext(), null, currentFile?.name ?: currentFileName, currentFile)
            } else {
                MobilistenUtil.showToast(
                    resources.getString(R.string.livechat_permission_storagedenied),
                    Toast.LENGTH_SHORT
                )
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)
        activity?.window?.let {
            // Short-edges mode lets the black pager extend into a display cutout; the attributes
            // are reassigned so the window applies the change.
            it.attributes = activity?.window?.attributes?.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        if(clickReceiver == null) {
            clickReceiver = clickEventReceiver()
        }
        imagePager = view.findViewById(R.id.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)
        if (activity != null && activity is ChatActivity)
            (activity as ChatActivity).setToolBarVisibility(View.GONE)

        toolbar = view.findViewById(R.id.siq_chatimagesview_toolbar)
        // Deferred until the toolbar is attached, so the window's visible frame can be measured;
        // loading, collection and listeners also start only then.
        toolbar.post {
            activity?.window?.let {
                it.attributes = activity?.window?.attributes?.apply {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            val rectangle = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rectangle)
            // The visible frame's top is the status bar height; for example, a frame starting at
            // 72 px gives the toolbar a 72 px top margin, keeping it below the translucent bar.
            val statusBarHeight = rectangle.top
            val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = statusBarHeight
            toolbar.layoutParams = params
            if (context != null)
                toolbar.navigationIcon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.salesiq_vector_navigation_back,
                    context?.theme
                )
            toolbar.setNavigationOnClickListener { onBackPressed() }
            toolbar.inflateMenu(R.menu.siq_menu_chat_imagepreview)
            toolbar.overflowIcon?.setColorFilter(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP))
            toolbar.setOnMenuItemClickListener {
                val files = viewModel.messagesFlow.value
                // The file and its name are taken from the pager's current position, not from the
                // argument file name. Before the images are loaded there is none.
                val file: File = files.getOrNull(imagePager.currentItem)?.file ?: return@setOnMenuItemClickListener false
                // Keeps the dot, so "photo.jpeg" gives ".jpeg"; a name with no dot is passed
                // whole.
                var extension: String = file.name
                if (file.name.contains(".")) {
                    extension = file.name.substring(file.name.lastIndexOf("."))
                }
                if (it.itemId == R.id.share_image) {
                    MobilistenImageUtil.shareImage(requireContext(), extension, null, file)
                } else if (it.itemId == R.id.download_image) {
                    // From Android 10 the image is saved without asking for the write-storage
                    // permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MobilistenImageUtil.saveImage(requireContext(), null, file.name, file)
                    } else {
                        // The permission result saves currentFile, which no page change may have
                        // set yet, so it is the file shown now.
                        currentFile = file
                        if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Set before the permission dialog so that onPause, which fires when it
                            // covers the screen, keeps the translucent bars and the hidden chat
                            // toolbar. onResume clears it again.
                            preventWindowLayoutChange = true
                            permissionRequest.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            MobilistenImageUtil.saveImage(
                                requireContext(),
                                null,
                                file.name,
                                file
                            )
                        }
                    }
                }
                return@setOnMenuItemClickListener false
            }
            arguments?.let {
                chatId = it.getString("chat_id") ?: ""
                currentImageId = it.getString("message_id") ?: ""
                title = it.getString("display_name")
                currentFileName = it.getString("file_name") ?: ""
                currentFileTime = it.getLong("time", 0)
                // With no dot, lastIndexOf gives -1, so the whole name becomes the extension; an
                // extension MimeTypeMap does not know leaves the MIME type empty.
                val ext =
                    currentFileName.substring(currentFileName.lastIndexOf(".") + 1)
                currentFileMimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: ""
            }
            // Called each time the view is set up; the flow's current value is also read directly
            // by the menu and the page listener.
            viewModel.loadMessages(chatId)
            // Starts empty and is filled only by the collection below.
            adapter = ImageAdapter(requireActivity(), emptyList())
            imagePager.adapter = adapter
            // Collection is tied to the view's lifecycle, so it stops when the view is destroyed
            // and a recreated view starts a new collector.
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.messagesFlow.collect { files ->
                    adapter.updateFiles(files)
                    // The pager shows the requested message's image, and stays on the image shown
                    // when the list changes.
                    val current = files.indexOfFirst { it.id == currentImageId }
                    if (current >= 0) {
                        imagePager.setCurrentItem(current, false)
                    } else if (imagePager.currentItem == files.size) {
                        imagePager.setCurrentItem(files.size - 1, false)
                    } else {
                        // Otherwise the position is kept and a layout pass is requested so the
                        // pager picks up the new data.
                        imagePager.requestLayout()
                    }
                }
            }
            toolbar.title = title
            // The subtitle joins the day label from getDateDifference with the formatted time of
            // the same timestamp.
            toolbar.setSubTitleWithTypeface("${getDateDifference(currentFileTime)}, ${formattedTime(currentFileTime)}")
            imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // A position with no message clears currentFile but keeps the previous image id.
                override fun onPageSelected(position: Int) {
                    val message = viewModel.messagesFlow.value.getOrNull(position)
                    currentFile = message?.file
                    currentImageId = message?.id ?: currentImageId
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }
    }

    override fun onNetworkChange(isInternetConnected: Boolean) {
    }

    /**
     * Returns whether a back-stack entry was popped, and false when the fragment has no activity.
     */
    override fun onBackPressed(): Boolean {
        activity?.let {
            return it.supportFragmentManager.popBackStackImmediate()
        }
        return false
    }

    /**
     * True only between launching the permission request and the next onResume.
     */
    private var preventWindowLayoutChange = false

    override fun onResume() {
        super.onResume()
        // Cleared on every resume, so only the single pause caused by the permission dialog skips
        // restoring the window.
        preventWindowLayoutChange = false
        activity?.let {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (activity != null && activity is ChatActivity)
                (activity as ChatActivity).setToolBarVisibility(View.GONE)
            // Registered only while resumed and unregistered in onPause, so each registration is
            // paired with one unregistration.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(clickReceiver!!, IntentFilter(
                "201"))
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(clickReceiver!!)
            // Leaving the viewer returns the chat screen to opaque bars, a visible chat toolbar
            // and shown system bars.
            if (!preventWindowLayoutChange) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                if (activity != null && activity is ChatActivity)
                    (activity as ChatActivity).setToolBarVisibility(View.VISIBLE)
                activity.changeStatusAndNavBarVisibility(true)
            }
        }
    }

    private fun clickEventReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each tap flips both together: INVISIBLE keeps the toolbar's space in the layout
                // while the system bars are hidden, and the next tap shows both again.
                if (toolbar.visibility == View.VISIBLE) {
                    toolbar.visibility = View.INVISIBLE
                    activity.changeStatusAndNavBarVisibility(false)
                } else {
                    toolbar.visibility = View.VISIBLE
                    activity.changeStatusAndNavBarVisibility(true)
                }
            }
        }
    }
    /**
     * Compares the time with local midnight today and yesterday: later than today's midnight gives
     * the today string, later than yesterday's gives the yesterday string, otherwise a formatted
     * date. A time exactly at today's midnight is not greater, so it counts as yesterday. If the
     * fragment's resources cannot be read, the application's resources are used, and the result is
     * null when neither is available.
     */
    fun getDateDifference(messageTime: Long): String? {
        var resources: Resources? = null
        try {
            // Fragment.resources throws when the fragment is not attached; the exception is
            // swallowed so that the fallback below is used.
            resources = this.resources
        } catch (t: Throwable) {
        }
        var res: String? = null
        val todayCalendar: Calendar = clearTimes(Calendar.getInstance())
        val yesterdayCalendar: Calendar = clearTimes(Calendar.getInstance())
        yesterdayCalendar.add(Calendar.DATE, -1)
        if (messageTime > todayCalendar.timeInMillis) {
            if (resources == null) {
                resources = MobilistenInitProvider.application()?.resources
            }
            if (resources != null) {
                res = resources.getString(R.string.livechat_day_today)
            }
        } else if (messageTime > yesterdayCalendar.timeInMillis) {
            if (resources == null) {
                resources = MobilistenInitProvider.application()?.resources
            }
            if (resources != null) {
                res = resources.getString(R.string.livechat_day_yesterday)
            }
        } else {
            res = getFormattedDate(messageTime)
        }
        return res
    }

    /**
     * Formatting a time sets the formatter's calendar to that time, so reading YEAR after each
     * format call gives first the current year, then the message's year. The same year gives a
     * month abbreviation and a two-digit day; a different year adds a two-digit year.
     */
    private fun getFormattedDate(time: Long): String {
        val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        yearFormat.format(System.currentTimeMillis())
        val currentYear = yearFormat.calendar.get(Calendar.YEAR)
        yearFormat.format(time)
        val messageYear = yearFormat.calendar.get(Calendar.YEAR)
        val format: SimpleDateFormat
        format = if (currentYear == messageYear) {
            SimpleDateFormat("MMM dd", Locale.getDefault())
        } else {
            SimpleDateFormat("MMM dd, yy", Locale.getDefault())
        }
        return format.format(time)
    }

    /**
     * Mutates and returns the same Calendar, moving it to local midnight of its day.
     */
    private fun clearTimes(c: Calendar): Calendar {
        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        return c
    }

    /**
     * Restores the default cutout mode for the activity's window.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.let {
            it.attributes = activity?.window?.attributes?.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
    }
}
