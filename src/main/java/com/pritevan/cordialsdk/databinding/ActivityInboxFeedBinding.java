/*
 * Inflates the inbox feed activity's layout and holds its LinearLayout root together with the
 * toolbar found inside it.
 */
package com.pritevan.cordialsdk.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.pritevan.cordialsdk.R;

/** View binding of layout/activity_inbox_feed, written by hand as Gradle would generate it. */
public final class ActivityInboxFeedBinding {

  private final LinearLayout rootView;
  public final Toolbar toolbar;

  private ActivityInboxFeedBinding(LinearLayout rootView, Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityInboxFeedBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root is not attached; the cast fails if the layout's root is not
    // a LinearLayout.
    LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_inbox_feed, null, false);
    return new ActivityInboxFeedBinding(root, root.findViewById(R.id.toolbar));
  }
}
