/*
 * Inflates the inbox feed fragment's layout into the given parent. It holds the FrameLayout root
 * together with the message list, the swipe-to-refresh container and the empty-inbox text found
 * inside it.
 */
package com.pritevan.cordialsdk.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritevan.cordialsdk.R;

/** View binding of layout/fragment_inbox_feed, written by hand as Gradle would generate it. */
public final class FragmentInboxFeedBinding {

  private final FrameLayout rootView;
  public final RecyclerView rvInboxMessages;
  public final SwipeRefreshLayout swipeRefreshLayout;
  public final TextView tvEmptyInbox;

  private FragmentInboxFeedBinding(FrameLayout rootView, RecyclerView rvInboxMessages,
      SwipeRefreshLayout swipeRefreshLayout, TextView tvEmptyInbox) {
    this.rootView = rootView;
    this.rvInboxMessages = rvInboxMessages;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tvEmptyInbox = tvEmptyInbox;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentInboxFeedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, inflate returns the parent instead of the layout's root, so the
    // cast and the lookups then apply to the parent.
    FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_inbox_feed, parent, attachToParent);
    // findViewById gives null for an id the root lacks, which leaves that field null without any
    // error here.
    return new FragmentInboxFeedBinding(root, root.findViewById(R.id.rv_inbox_messages),
        root.findViewById(R.id.swipe_refresh_layout), root.findViewById(R.id.tv_empty_inbox));
  }
}
