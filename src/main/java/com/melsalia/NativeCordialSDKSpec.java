/*
 * Declares the contract JS sees: the module name and every callable method. Each method is
 * abstract, so a subclass must implement all of them. @ReactMethod exposes a method to JS, and
 * @DoNotStrip keeps shrinking from removing it even though no Java code calls it.
 */
package com.melsalia;

import com.facebook.proguard.annotations.DoNotStrip;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

public abstract class NativeCordialSDKSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS looks the module up by this name, so changing it breaks every JS caller.
   */
  public static final String NAME = "MelsaLia";

  public NativeCordialSDKSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void deleteInboxMessage(String mcID);

  /**
   * Results come back through one of the two callbacks, success or failure, because bridge methods
   * return void.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void fetchInboxMessageContent(String mcID, Callback onSuccess, Callback onFailure);

  @DoNotStrip
  @ReactMethod
  public abstract void fetchInboxMessages(ReadableMap pageRequest, ReadableMap inboxFilter, Callback onSuccess, Callback onFailure);

  @DoNotStrip
  @ReactMethod
  public abstract void markInboxMessagesRead(ReadableArray mcIDs);

  @DoNotStrip
  @ReactMethod
  public abstract void markInboxMessagesUnread(ReadableArray mcIDs);

  @DoNotStrip
  @ReactMethod
  public abstract void sendInboxMessageReadEvent(String mcID);

  @DoNotStrip
  @ReactMethod
  public abstract void flushEvents();

  /**
   * A trailing Promise parameter makes the JS side of the call return a promise, and the
   * implementation must resolve or reject it.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void getContactPrimaryKey(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getCurrentMcID(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getDeviceID(Promise promise);

  /**
   * A JS number always crosses the bridge as a double, even a whole number of milliseconds.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void inAppMessageShow(double delayInMilliseconds);

  @DoNotStrip
  @ReactMethod
  public abstract void inAppMessageShowDelayed();

  @DoNotStrip
  @ReactMethod
  public abstract void processDeepLink(String urlString);

  @DoNotStrip
  @ReactMethod
  public abstract void processPushNotificationDeepLink();

  @DoNotStrip
  @ReactMethod
  public abstract void requestPushNotificationsPermission(ReadableMap options);

  /**
   * The checked JSONException is declared here so implementations may let it escape.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void sendContactOrder(ReadableMap orderMap) throws JSONException;

  @DoNotStrip
  @ReactMethod
  public abstract void setContact(String contactPrimaryKey);

  @DoNotStrip
  @ReactMethod
  public abstract void setCurrentMcID(String mcID);

  @DoNotStrip
  @ReactMethod
  public abstract void unsetContact();

  @DoNotStrip
  @ReactMethod
  public abstract void upsertContact(ReadableMap attributes);

  @DoNotStrip
  @ReactMethod
  public abstract void upsertContactCart(ReadableArray cartItems) throws JSONException;


  @DoNotStrip
  @ReactMethod
  public abstract void sendCustomEvent(String type, ReadableMap properties) throws JSONException;
}
