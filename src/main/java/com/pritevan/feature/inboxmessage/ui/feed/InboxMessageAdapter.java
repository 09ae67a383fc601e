package com.pritevan.feature.inboxmessage.ui.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.cordialsdk.databinding.ItemInboxMessageBinding;
import com.pritevan.cordialsdk.databinding.ItemLoadingBinding;
import com.pritevan.feature.inboxmessage.InboxFeedMessage;
import com.pritevan.feature.inboxmessage.InboxMessagePreviewData;
import com.pritevan.feature.inboxmessage.ui.feed.model.InboxFeedItemOptions;
import com.pritevan.feature.inboxmessage.ui.feed.model.TextSettingsExtensionKt;
import com.pritevan.util.ui.FooterAdapter;
import com.pritevan.util.ui.LoadingViewHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Adapter with a trailing loading footer; image loads run as coroutines on the main dispatcher,
 * tracked per view holder so rebinding or recycling can cancel them.
 */
public final class InboxMessageAdapter extends FooterAdapter<RecyclerView.ViewHolder, InboxFeedMessage, Object> {

  public final InboxFeedItemOptions itemOptions;
  public final Function1<Integer, Unit> onItemClickListener;
  public final CoroutineScope coroutineScope;
  public final LinkedHashMap<RecyclerView.ViewHolder, Job> imageLoadingJobs;

  public InboxMessageAdapter(List<InboxFeedMessage> items, InboxFeedItemOptions itemOptions,
      Function1<Integer, Unit> onItemClickListener) {
    super(items, new Object());
    this.itemOptions = itemOptions;
    this.onItemClickListener = onItemClickListener;
    // The scope lives until onDestroy, and every launched load runs on the main dispatcher under
    // one shared parent Job.
    coroutineScope = CoroutineScopeKt.CoroutineScope(JobKt.Job((Job) null).plus(Dispatchers.getMain()));
    imageLoadingJobs = new LinkedHashMap<>();
  }

  @Override
  public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
    ItemInboxMessageBinding binding = ItemInboxMessageBinding.inflate(
      LayoutInflater.from(parent.getContext()), parent, false
    );
    return new InboxMessageCardViewHolder(binding, itemOptions, onItemClickListener);
  }

  @Override
  public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateItemViewHolder only creates card holders.
    InboxFeedMessage inboxFeedMessage = getItem(position);
    ((InboxMessageCardViewHolder) holder).bind(inboxFeedMessage.getPreviewData());
  }

  @Override
  public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
    ItemLoadingBinding binding = ItemLoadingBinding.inflate(
      LayoutInflater.from(parent.getContext()), parent, false
    );
    return new LoadingViewHolder(binding);
  }

  public final void configureFooter(boolean showFooter) {
    if (showFooter) {
      showFooter();
    } else {
      hideFooter();
    }
  }

  /**
   * Cancels every pending image load; after this, any load launched by a later bind is cancelled
   * at once.
   */
  public final void onDestroy() {
    CoroutineScopeKt.cancel(coroutineScope, (CancellationException) null);
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    super.onViewRecycled(holder);
    Job job = imageLoadingJobs.get(holder);
    if (job != null) {
      job.cancel((CancellationException) null);
    }
    imageLoadingJobs.remove(holder);
  }

  public final class InboxMessageCardViewHolder extends RecyclerView.ViewHolder {

    public final ItemInboxMessageBinding binding;
    public final InboxFeedItemOptions options;
    public final Function1<Integer, Unit> onItemClickListener;

    public InboxMessageCardViewHolder(ItemInboxMessageBinding binding, InboxFeedItemOptions options,
        Function1<Integer, Unit> onItemClickListener) {
      super(binding.getRoot());
      this.binding = binding;
      this.options = options;
      this.onItemClickListener = onItemClickListener;
      // Reads the position at click time rather than bind time, so the index reflects later
      // inserts or removals; it can be -1.
      itemView.setOnClickListener(view -> this.onItemClickListener.invoke(getBindingAdapterPosition()));
    }

    /**
     * Null preview data hides the title, subtitle, CTA and image; each text view shows only when
     * its field is non-null, so an empty string still shows.
     */
    public final void bind(InboxMessagePreviewData inboxMessagePreviewData) {
      if ((inboxMessagePreviewData != null ? inboxMessagePreviewData.getTitle() : null) != null) {
        binding.tvInboxMessageTitle.setText(inboxMessagePreviewData.getTitle());
        binding.tvInboxMessageTitle.setVisibility(View.VISIBLE);
        TextSettingsExtensionKt.setTextSettings(binding.tvInboxMessageTitle, options != null ? options.getTitle() : null);
      } else {
        binding.tvInboxMessageTitle.setVisibility(View.GONE);
      }

      if ((inboxMessagePreviewData != null ? inboxMessagePreviewData.getDescription() : null) != null) {
        binding.tvInboxMessageSubtitle.setText(inboxMessagePreviewData.getDescription());
        binding.tvInboxMessageSubtitle.setVisibility(View.VISIBLE);
        TextSettingsExtensionKt.setTextSettings(binding.tvInboxMessageSubtitle,
          options != null ? options.getDescription() : null);
      } else {
        binding.tvInboxMessageSubtitle.setVisibility(View.GONE);
      }

      if ((inboxMessagePreviewData != null ? inboxMessagePreviewData.getCta() : null) != null) {
        binding.tvInboxMessageCta.setText(inboxMessagePreviewData.getCta());
        binding.tvInboxMessageCta.setVisibility(View.VISIBLE);
        TextSettingsExtensionKt.setTextSettings(binding.tvInboxMessageCta, options != null ? options.getCta() : null);
      } else {
        binding.tvInboxMessageCta.setVisibility(View.GONE);
      }

      String imagePath = inboxMessagePreviewData != null ? inboxMessagePreviewData.getImagePath() : null;
      String imageUrl = inboxMessagePreviewData != null ? inboxMessagePreviewData.getImageUrl() : null;
      // Cancel any image load still running for this holder
      Job previousJob = imageLoadingJobs.get(this);
      if (previousJob != null) {
        previousJob.cancel((CancellationException) null);
      }
      // Clears the old bitmap first so a reused view doesn't show the previous message's image
      // while the new one loads.
      binding.ivInboxMessageImage.setImageBitmap(null);

      // A local image path wins over a URL when both are present.
      if (imagePath != null) {
        binding.ivInboxMessageImage.setVisibility(View.VISIBLE);
        Job job = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE,
          CoroutineStart.DEFAULT, new LocalImageLoad(imagePath, binding));
        // Replaces any job already stored for this holder, so the map holds at most one job per
        // holder.
        imageLoadingJobs.put(this, job);
      } else if (imageUrl != null) {
        binding.ivInboxMessageImage.setVisibility(View.VISIBLE);
        Job job = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE,
          CoroutineStart.DEFAULT, new UrlImageLoad(imageUrl, binding));
        imageLoadingJobs.put(this, job);
      } else {
        binding.ivInboxMessageImage.setVisibility(View.GONE);
      }

      if (options != null) {
        Number backgroundColor = options.getBackgroundColor();
        if (backgroundColor != null) {
          binding.vgInboxMessage.setBackgroundColor(backgroundColor.intValue());
        }
      }
    }
  }
}
