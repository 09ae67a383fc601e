/*
 * Bridges JS calls to two native helpers: inbox calls (delete, fetch, mark read or unread, read
 * event) go to the inbox helper, and contact, event, deep-link, permission and in-app calls go to
 * the other. Most methods pass their arguments through unchanged, and results return through the
 * Callback or Promise the caller supplies, never through return values. Apart from JS calls, inbox
 * broadcasts travel from the receiver through emitInboxMessageEvent to the inbox helper. The
 * receiver is registered in the constructor and removed in invalidate, so those two must stay
 * paired.
 */
package com.melsalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import cordial.CordialImplementation;
import cordial.InboxModuleImplementation;

import org.json.JSONException;

/**
 * React Native bridge module that forwards each call to either the Cordial or the inbox
 * implementation. The constructor subscribes to inbox broadcasts so that new messages reach JS as
 * events, until React Native tears the module down.
 */
public final class CordialModule extends NativeCordialSDKSpec {

  /**
   * Both helpers are created once per module instance, so a module rebuilt after a reload starts
   * with fresh helpers.
   */
  private CordialImplementation implementation = new CordialImplementation();
  private InboxModuleImplementation inboxModuleImplementation = new InboxModuleImplementation();
  
  // Forwards the mcID of each new inbox message broadcast to the inbox implementation
  private final BroadcastReceiver inboxMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras == null) {
        return;
      }

      Bundle bundle = extras.getBundle("bundle");
      if (bundle == null) {
        return;
      }

      String mcID = bundle.getString("mcID");
      if (mcID == null) {
        return;
      }

      emitInboxMessageEvent(mcID);
    }
  };

  public CordialModule(ReactApplicationContext reactContext) {
    // Field initializers run right after super returns, so inboxMessageReceiver already exists
    // when it is registered below.
    super(reactContext);
    IntentFilter inboxFilter = new IntentFilter();
    inboxFilter.addAction("NewInboxMessageBroadcastReceiverFilter");

    // From Android 13 the flag keeps broadcasts from other apps out, and apps targeting Android 14
    // must pass an export flag or registration throws; older versions have neither the constant
    // nor this overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(inboxMessageReceiver, inboxFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      reactContext.registerReceiver(inboxMessageReceiver, inboxFilter);
    }
  }

  /**
   * React Native calls this when it tears the module down, as on a JS reload; the receiver goes
   * with it, so only the module that replaces it emits inbox events.
   */
  @Override
  public void invalidate() {
    super.invalidate();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // this must run once per constructor registration.
    getReactApplicationContext().unregisterReceiver(inboxMessageReceiver);
  }

  /**
   * Reads the context at emit time rather than storing it, and the inbox helper uses it to send
   * the event to JS.
   */
  private void emitInboxMessageEvent(String mcID) {
    final ReactApplicationContext context = getReactApplicationContext();
    this.inboxModuleImplementation.emitInboxMessageEvent(context, mcID);
  }

  /**
   * Returns the same string as NativeCordialSDKSpec.NAME; JS finds the module by this name, so the
   * two must match.
   */
  @Override
  public String getName() {
    return "MelsaLia";
  }
  
  @Override
  public void deleteInboxMessage(String mcID) {
    this.inboxModuleImplementation.deleteInboxMessage(mcID);
  }

  @Override
  public void fetchInboxMessageContent(String mcID, Callback onSuccess, Callback onFailure) {
    this.inboxModuleImplementation.fetchInboxMessageContent(mcID, onSuccess, onFailure);
  }

  @Override
  public void fetchInboxMessages(
        ReadableMap pageRequest,
        ReadableMap inboxFilter,
        Callback onSuccess,
        Callback onFailure
    ) {
      this.inboxModuleImplementation.fetchInboxMessages(pageRequest, inboxFilter, onSuccess, onFailure);
  }

  @Override
  public void markInboxMessagesRead(ReadableArray mcIDs) {
    this.inboxModuleImplementation.markInboxMessagesRead(mcIDs);
  }

  @Override
  public void markInboxMessagesUnread(ReadableArray mcIDs) {
    this.inboxModuleImplementation.markInboxMessagesUnread(mcIDs);
  }

  @Override
  public void sendInboxMessageReadEvent(String mcID) {
    this.inboxModuleImplementation.sendInboxMessageReadEvent(mcID);
  }

  @Override
  public void flushEvents() {
    implementation.flushEvents();
  }

  @Override
  public void getContactPrimaryKey(Promise promise) {
    implementation.getContactPrimaryKey(promise);
  }

  @Override
  public void getCurrentMcID(Promise promise) {
    this.implementation.getCurrentMcID(promise);
  }

  @Override
  public void getDeviceID(Promise promise) {
    implementation.getDeviceID(promise);
  }

  /**
   * JS numbers arrive as double; the spec names this value a delay in milliseconds.
   */
  @Override
  public void inAppMessageShow(double delay) {
    implementation.inAppMessageShow(delay);
  }

  @Override
  public void inAppMessageShowDelayed() {
    implementation.inAppMessageShowDelayed();
  }

  @Override
  public void processDeepLink(String url) {
    implementation.processDeepLink(url);
  }

  /**
   * The only Cordial call that also receives the React context.
   */
  @Override
  public void processPushNotificationDeepLink() {
    final ReactApplicationContext context = getReactApplicationContext();
    implementation.processPushNotificationDeepLink(context);
  }

  @Override
  public void requestPushNotificationsPermission(ReadableMap options) {
    implementation.requestPushNotificationsPermission(options);
  }

  /**
   * JSONException is not caught here, so whatever the helper throws while building JSON reaches
   * the bridge.
   */
  @Override
  public void sendContactOrder(ReadableMap orderMap) throws JSONException {
    implementation.sendContactOrder(orderMap);
  }

  @Override
  public void setContact(String contactPrimaryKey) {
    implementation.setContact(contactPrimaryKey);
  }

  @Override
  public void setCurrentMcID(String mcID) {
    this.implementation.setCurrentMcID(mcID);
  }

  @Override
  public void unsetContact() {
    implementation.unsetContact();
  }

  @Override
  public void upsertContact(ReadableMap attributes) {
    implementation.upsertContact(attributes);
  }

  @Override
  public void upsertContactCart(ReadableArray cartItems) throws JSONException {
    implementation.upsertContactCart(cartItems);
  }


  @Override
  public void sendCustomEvent(String eventName, ReadableMap properties) throws JSONException {
    implementation.sendCustomEvent(eventName, properties);
  }
}
