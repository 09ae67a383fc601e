/*
 * Inflates the loading row's layout and holds its FrameLayout root, which is its only view
 * reference.
 */
package com.pritevan.cordialsdk.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pritevan.cordialsdk.R;

/** View binding of layout/item_loading, written by hand as Gradle would generate it. */
public final class ItemLoadingBinding {

  private final FrameLayout rootView;

  private ItemLoadingBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ItemLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The cast requires the returned view to be a FrameLayout; with attachToParent true, that view
    // is the parent.
    return new ItemLoadingBinding((FrameLayout) inflater.inflate(R.layout.item_loading, parent, attachToParent));
  }
}
