package com.pritevan.feature.inboxmessage.ui.feed

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritevan.api.CordialApi
import com.pritevan.api.CordialApiConfiguration
import com.pritevan.api.CordialInboxMessageApi
import com.pritevan.api.internal.InternalInboxMessageApi
import com.pritevan.cordialsdk.R
import com.pritevan.cordialsdk.databinding.FragmentInboxFeedBinding
import com.pritevan.feature.inboxmessage.InboxFeedMessage
import com.pritevan.feature.inboxmessage.getinboxmessages.model.InboxFilterParams
import com.pritevan.feature.inboxmessage.ui.feed.model.InboxFeedOptions
import com.pritevan.feature.log.CordialLoggerManager
import com.pritevan.network.request.Page
import com.pritevan.network.request.PageRequest
import com.pritevan.storage.preferences.PreferenceKeys
import com.pritevan.storage.preferences.Preferences
import com.pritevan.util.ui.RVScrollLoadHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Pages are fetched through PageRequest and added as the list nears its end. Items become READ
 * once they scroll into view, and each message id is reported at most once per fragment instance.
 */
class InboxFeedFragment : Fragment(), RVScrollLoadHelper.RVCloseToEndListener {

    private lateinit var binding: FragmentInboxFeedBinding
    private lateinit var inboxMessageAdapter: InboxMessageAdapter
    private var cordialInboxMessageApi: CordialInboxMessageApi? = null
    private var internalInboxMessageApi: InternalInboxMessageApi? = null
    private lateinit var pageRequest: PageRequest
    private lateinit var scrollHelper: RVScrollLoadHelper
    private var toast: Toast? = null
    private var preferences: Preferences? = null
    private var feedOptions: InboxFeedOptions? = null
    private var isReactNative: Boolean = false

    /**
     * Set containing inbox message ids that already have READ event sent.
     * Used for deduplication - prevents sending the same READ event multiple times.
     */
    private val sentReadEventMessageIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private var currentPage = 1
    /**
     * Starts above currentPage so that currentPage < lastPage is true before the first response,
     * and the list is treated as having more data.
     */
    private var lastPage = 2
    private val pageSize = 10

    companion object {
        private const val FRAGMENT_KEY_OPTIONS = "inbox_feed_options"
        private const val FRAGMENT_KEY_REACT_NATIVE = "react_native"

        /**
         * Options may be null. They travel in the arguments Bundle as Serializable and are read
         * back in onViewCreated.
         */
        fun newInstance(options: InboxFeedOptions?, isReactNative: Boolean = false): InboxFeedFragment {
            val fragment = InboxFeedFragment()
            val args = Bundle()
            args.putSerializable(FRAGMENT_KEY_OPTIONS, options)
            args.putBoolean(FRAGMENT_KEY_REACT_NATIVE, isReactNative)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentInboxFeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inboxMessageAdapter.onDestroy()
    }

    override fun onRecyclerViewScrollCloseToEnd(recyclerView: RecyclerView) {
        loadPage(pageRequest.next(), null)
    }

    /**
     * Needed for the untyped getSerializable used below API 33.
     */
    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = Preferences(requireContext())

        // Retrieve options from arguments
        arguments?.let { args ->
            feedOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getSerializable(FRAGMENT_KEY_OPTIONS, InboxFeedOptions::class.java)
            } else {
                // On a type mismatch, the safe cast yields null instead of throwing.
                args.getSerializable(FRAGMENT_KEY_OPTIONS) as? InboxFeedOptions
            }
            isReactNative = args.getBoolean(FRAGMENT_KEY_REACT_NATIVE, false)
        }

        // Apply background color if provided
        feedOptions?.backgroundColor?.let { backgroundColor ->
            binding.swipeRefreshLayout.setBackgroundColor(backgroundColor.toInt())
        }

        val inboxMessagesList = mutableListOf<InboxFeedMessage>()
        val itemOptions = feedOptions?.itemOptions

        inboxMessageAdapter = InboxMessageAdapter(inboxMessagesList, itemOptions) { index ->
            onInboxMessageClick(index)
        }

        binding.rvInboxMessages.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = inboxMessageAdapter
        }

        scrollHelper = RVScrollLoadHelper(this, 2)
        scrollHelper.addRecyclerViews(binding.rvInboxMessages)
        binding.setOnScrollListener()

        // Reset pagination state
        currentPage = 1
        // Same as the field defaults: page 1 of 10, with lastPage kept above currentPage until a
        // response sets the real value.
        lastPage = 2
        pageRequest = PageRequest(1, pageSize)

        // Show cached inbox messages, then fetch the first page
        if (internalInboxMessageApi == null) {
            internalInboxMessageApi = InternalInboxMessageApi()
        }
        // The cached feed is drawn first. Page 1 is then requested even when the cache is null or
        // empty.
        internalInboxMessageApi?.getCachedInboxFeed { cachedInboxFeed ->
            if (!cachedInboxFeed.isNullOrEmpty()) {
                updateAdapterItems(cachedInboxFeed)
            }
            loadPage(pageRequest, null)
        }

        setupSwipeRefresh()
    }

    fun FragmentInboxFeedBinding.setOnScrollListener() {
        rvInboxMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Without this, lastVisible would be clamped to -1 for an empty list.
                if (inboxMessageAdapter.itemsList.isEmpty()) return

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // NO_POSITION (-1) becomes 0 here, so the check below only rejects lastVisible.
                val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
                // Clamped to the last index of itemsList so that positions past the messages are
                // never passed to getItem.
                val lastVisible = layoutManager.findLastVisibleItemPosition().coerceAtMost(inboxMessageAdapter.itemsList.size - 1)

                if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION) {
                    lifecycleScope.launch {
                        // The items are taken before the first suspension, so a refresh that
                        // clears the list meanwhile leaves no position past its end.
                        val items = (firstVisible..lastVisible).map { inboxMessageAdapter.getItem(it) }
                        for (item in items) {
                            handleInboxMessageReadStatus(item)
                        }
                    }
                }
            }
        })
    }

    private suspend fun handleInboxMessageReadStatus(item: InboxFeedMessage) {
        withContext(Dispatchers.IO) {
            val mcID = item.mcID
            // Check deduplication: the id is recorded, in one step with the check, before the request
            // so that further scroll callbacks over the same item skip it. The set is never saved,
            // so a new fragment instance starts empty.
            if (!item.isRead && sentReadEventMessageIds.add(mcID)) {
                if (cordialInboxMessageApi == null) {
                    cordialInboxMessageApi = CordialInboxMessageApi()
                }
                cordialInboxMessageApi?.markInboxMessagesRead(listOf(mcID))
                onUnreadCountChanged()
            }
        }
    }

    private suspend fun onUnreadCountChanged() = withContext(Dispatchers.Main) {
        var unreadCount = preferences?.getInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, 0) ?: 0
        // Lowers the stored count by one per READ event and never goes below 0. For example, 3
        // becomes 2 and 0 stays 0. Read and write both run on Main, so no decrement is lost.
        if (unreadCount > 0) {
            unreadCount--
            preferences?.putInt(PreferenceKeys.INBOX_MESSAGES_UNREAD_COUNT, unreadCount)
        }
    }

    private fun onInboxMessageClick(index: Int) {
        val deepLink = inboxMessageAdapter.getItem(index).previewData?.deepLink
        if (!deepLink.isNullOrEmpty()) {
            CordialApi().openDeepLink(deepLink)
            if (isReactNative) {
                activity?.finish()
            }
        } else {
            toast?.cancel()
            // Cancelling the previous toast stops repeated taps from queueing several toasts.
            toast = Toast.makeText(context, "No deep link associated with this card", Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    private fun updateAdapterItems(inboxMessages: List<InboxFeedMessage>) {
        val currentItems = inboxMessageAdapter.itemsList.toList()
        // Keep only messages with preview content that are not shown yet
        val newItems = inboxMessages.filter { inboxMessage ->
            val previewData = inboxMessage.previewData
            // Compares by mcID with the items already shown, so repeated ids are dropped.
            val isNotShown = currentItems.none { it.mcID == inboxMessage.mcID }
            // A message needs at least one non-null preview field to be shown.
            previewData != null && (previewData.title != null || previewData.description != null ||
                    previewData.cta != null || previewData.imageUrl != null) && isNotShown
        }.toMutableList()
        // currentPage is already set from the response, so a page-1 response passes true.
        inboxMessageAdapter.updateItems(newItems, currentPage == 1)
        updateEmptyState(inboxMessageAdapter.itemsList.isEmpty())
        // Checks the raw response, not the filtered list.
        if (inboxMessages.isEmpty()) {
            CordialLoggerManager.info("Inbox is empty")
        }
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        // A disabled inbox feature shows its own message even when items exist.
        val featureDisabled = !CordialApiConfiguration.getInstance().inboxMessageCenterEnabled
        if (featureDisabled) {
            binding.tvEmptyInbox.visibility = View.VISIBLE
            binding.tvEmptyInbox.text = resources.getString(R.string.disabled_inbox_feed_feature)
            binding.tvEmptyInbox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            binding.rvInboxMessages.visibility = View.GONE
            return
        }

        if (isEmpty) {
            binding.tvEmptyInbox.visibility = View.VISIBLE
            binding.tvEmptyInbox.text = resources.getString(R.string.empty_inbox_feed)
            binding.rvInboxMessages.visibility = View.GONE
        } else {
            binding.tvEmptyInbox.visibility = View.GONE
            binding.rvInboxMessages.visibility = View.VISIBLE
        }
    }

    private fun loadPage(pageRequest: PageRequest, callback: ((List<InboxFeedMessage>) -> Unit)?) {
        if (pageRequest.page == 1) {
            // For page 1, updateItems(null, true) runs before the request is sent.
            inboxMessageAdapter.updateItems(null, true)
        }

        updateLoadingState(true, currentPage < lastPage)
        val filterParams = InboxFilterParams()

        if (cordialInboxMessageApi == null) {
            cordialInboxMessageApi = CordialInboxMessageApi()
        }

        cordialInboxMessageApi?.fetchInboxMessages(
            pageRequest,
            filterParams,
            { page ->
                onFetchInboxMessages(page, callback)
            },
            { error ->
                showError(error)
            }
        )
    }

    private fun onFetchInboxMessages(page: Page, callback: ((List<InboxFeedMessage>) -> Unit)?) {
        // An answer that arrives after the screen is left is dropped.
        if (view == null) return
        currentPage = page.current
        lastPage = page.last
        updateLoadingState(false, currentPage < lastPage)
        // Filtering runs off the main thread. Adapter and view updates switch back to Main, unless
        // the view is destroyed meanwhile.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            val inboxMessages = page.content.filterIsInstance<InboxFeedMessage>()
            withContext(Dispatchers.Main) {
                updateAdapterItems(inboxMessages)
                callback?.invoke(inboxMessages)
            }
        }
    }

    private fun showError(message: String) {
        if (view == null) return
        // Exact-match check: for this message the loading state is left as it is, and any other
        // error clears it.
        if (message != "The jwt token has expired") {
            updateLoadingState(false, currentPage < lastPage)
        }
        CordialLoggerManager.error("Get inbox messages error: $message")
        Toast.makeText(context, "Error: $message", Toast.LENGTH_SHORT).show()
    }

    private fun updateLoadingState(isLoading: Boolean, hasMoreData: Boolean) {
        scrollHelper.setIsLoadingState(binding.rvInboxMessages, isLoading)
        scrollHelper.setHasMoreDataState(binding.rvInboxMessages, hasMoreData)
        inboxMessageAdapter.configureFooter(isLoading)
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefreshLayout.setOnRefreshListener {
            currentPage = 1
            lastPage = 2
            pageRequest = PageRequest(1, pageSize)
            // Runs only after the refreshed first page has been applied.
            loadPage(pageRequest) {
                binding.rvInboxMessages.scrollToPosition(0)
            }
            preferences?.let { prefs ->
                if (internalInboxMessageApi == null) {
                    internalInboxMessageApi = InternalInboxMessageApi()
                }
                internalInboxMessageApi?.fetchUnreadInboxMessagesCount(prefs)
            }
            // Cleared as soon as the request starts, not when it completes. The footer shows
            // progress instead.
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }
}
