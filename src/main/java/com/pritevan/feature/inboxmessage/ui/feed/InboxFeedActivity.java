package com.pritevan.feature.inboxmessage.ui.feed;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pritevan.cordialsdk.R;
import com.pritevan.cordialsdk.databinding.ActivityInboxFeedBinding;
import com.pritevan.feature.inboxmessage.ui.feed.model.ActionBarOptions;
import com.pritevan.feature.inboxmessage.ui.feed.model.InboxFeedOptions;

import java.io.Serializable;

/**
 * Hosts the inbox feed fragment; options and the React Native flag arrive nested inside the
 * "bundle" intent extra.
 */
public final class InboxFeedActivity extends AppCompatActivity {

  public ActivityInboxFeedBinding binding;

  public InboxFeedOptions options;
  public boolean reactNative;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = ActivityInboxFeedBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    // Pads the root content by the system-bar insets so the toolbar and list stay clear of the
    // status and navigation bars.
    setupWindowInsets();

    Intent intent = getIntent();
    Bundle extras;
    Bundle bundle = null;
    if (intent != null && (extras = intent.getExtras()) != null) {
      bundle = extras.getBundle("bundle");
    }
    if (bundle != null) {
      // The typed getSerializable overload exists only from API 33; older versions use the untyped
      // one and drop values of another type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        options = bundle.getSerializable("inbox_feed_options", InboxFeedOptions.class);
      } else {
        Serializable serializable = bundle.getSerializable("inbox_feed_options");
        options = serializable instanceof InboxFeedOptions ? (InboxFeedOptions) serializable : null;
      }
      reactNative = bundle.getBoolean("react_native", false);
    }

    // Must run after options are read, because the title and colors come from them.
    setupToolbar();

    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // stack a second copy.
    if (savedInstanceState == null) {
      InboxFeedFragment inboxFragment = InboxFeedFragment.Companion.newInstance(options, reactNative);
      getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, inboxFragment)
        .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public final void setupToolbar() {
    setSupportActionBar(binding.toolbar);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      String title = options != null ? options.getTitle() : null;
      if (title == null) {
        title = getResources().getString(R.string.inbox);
      }
      supportActionBar.setTitle(title);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }
    Toolbar toolbar = binding.toolbar;
    if (options != null) {
      ActionBarOptions actionBarOptions = options.getActionBarOptions();
      if (actionBarOptions != null) {
        Number backgroundColor = actionBarOptions.getBackgroundColor();
        if (backgroundColor != null) {
          toolbar.setBackgroundColor(backgroundColor.intValue());
        }
      }
    }

    if (options != null) {
      ActionBarOptions actionBarOptions = options.getActionBarOptions();
      if (actionBarOptions != null) {
        Number titleColor = actionBarOptions.getTitleColor();
        if (titleColor != null) {
          int color = titleColor.intValue();
          toolbar.setTitleTextColor(color);
          // The icon exists because home-as-up was enabled above; without it there is nothing to
          // tint.
          Drawable navigationIcon = toolbar.getNavigationIcon();
          if (navigationIcon != null) {
            navigationIcon.setTint(color);
          }
        }
      }
    }

    // Routes the toolbar arrow through the back dispatcher, so registered back callbacks run.
    toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
  }

  public final void setupWindowInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });
  }
}
