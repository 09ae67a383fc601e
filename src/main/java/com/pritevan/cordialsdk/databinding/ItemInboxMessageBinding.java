/*
 * Inflates one inbox message card and holds its LinearLayout root together with the image, title,
 * subtitle and call-to-action views found inside it.
 */
package com.pritevan.cordialsdk.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritevan.cordialsdk.R;

/** View binding of layout/item_inbox_message, written by hand as Gradle would generate it. */
public final class ItemInboxMessageBinding {

  private final LinearLayout rootView;
  public final ImageView ivInboxMessageImage;
  public final TextView tvInboxMessageCta;
  public final TextView tvInboxMessageSubtitle;
  public final TextView tvInboxMessageTitle;
  public final LinearLayout vgInboxMessage;

  private ItemInboxMessageBinding(LinearLayout rootView, ImageView ivInboxMessageImage,
      TextView tvInboxMessageCta, TextView tvInboxMessageSubtitle, TextView tvInboxMessageTitle) {
    this.rootView = rootView;
    this.ivInboxMessageImage = ivInboxMessageImage;
    this.tvInboxMessageCta = tvInboxMessageCta;
    this.tvInboxMessageSubtitle = tvInboxMessageSubtitle;
    this.tvInboxMessageTitle = tvInboxMessageTitle;
    // The card's view group is the root itself, not a separate child.
    this.vgInboxMessage = rootView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemInboxMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params; with attachToParent true, inflate returns the parent
    // instead, and the cast and the lookups apply to it.
    LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_inbox_message, parent, attachToParent);
    // Views are matched to the constructor's parameters by position: image, cta, subtitle, then
    // title.
    return new ItemInboxMessageBinding(root, root.findViewById(R.id.iv_inbox_message_image),
        root.findViewById(R.id.tv_inbox_message_cta), root.findViewById(R.id.tv_inbox_message_subtitle),
        root.findViewById(R.id.tv_inbox_message_title));
  }
}
