/*
 * Forwards each React Native call to one CordialApi and converts JS values on the way. Maps become
 * HashMaps, and cart arrays and orders go through org.json so toCartItems can read them field by
 * field. Getters resolve the given Promise at once with the API's current value.
 * processPushNotificationDeepLink reads back the extras that the notification service put on the
 * launch intent.
 */
package cordial;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.pritevan.api.CordialApi;
import com.pritevan.feature.ecommerce.CartItem;
import com.pritevan.feature.ecommerce.Order;
import com.pritevan.feature.notification.CordialNotificationProcessService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The React Native module's calls on the SDK. Maps and arrays from JS become the SDK's types; a
 * cart item or order without one of its required fields throws JSONException to the caller.
 */
public final class CordialImplementation {

  private final CordialApi cordialApi = new CordialApi();

  public void setContact(String contactPrimaryKey) {
    cordialApi.setContact(contactPrimaryKey);
  }

  public void unsetContact() {
    cordialApi.unsetContact();
  }

  public void upsertContact(ReadableMap attributes) {
    cordialApi.upsertContact(attributes.toHashMap());
  }

  public void getContactPrimaryKey(Promise promise) {
    promise.resolve(cordialApi.getContactPrimaryKey());
  }

  public void sendCustomEvent(String eventName, ReadableMap properties) throws JSONException {
    // A null properties map is passed on as null instead of being converted.
    cordialApi.sendCustomEvent(eventName, properties != null ? properties.toHashMap() : null);
  }

  public void flushEvents() {
    cordialApi.flushEvents();
  }

  public void upsertContactCart(ReadableArray cartItems) throws JSONException {
    // toArrayList gives plain lists and maps, and JSONArray wraps each map as a JSONObject that
    // toCartItems can read.
    cordialApi.upsertContactCart(toCartItems(new JSONArray(cartItems.toArrayList())));
  }

  public void sendContactOrder(ReadableMap orderMap) throws JSONException {
    // Wrapping the map in a JSONObject makes a missing orderID, status or items throw
    // JSONException from the getters below.
    JSONObject order = new JSONObject(orderMap.toHashMap());
    cordialApi.sendContactOrder(new Order(order.getString("orderID"), order.getString("status"),
        toCartItems(order.getJSONArray("items"))));
  }

  public void setCurrentMcID(String mcID) {
    cordialApi.setCurrentMcID(mcID);
  }

  public void getCurrentMcID(Promise promise) {
    promise.resolve(cordialApi.getCurrentMcID());
  }

  public void getDeviceID(Promise promise) {
    promise.resolve(cordialApi.getDeviceIdentifier());
  }

  public void inAppMessageShowDelayed() {
    cordialApi.inAppMessageShowDelayed();
  }

  /**
   * JS numbers arrive as doubles; the cast drops any fraction, so 500.9 becomes 500 ms.
   */
  public void inAppMessageShow(double delayInMilliseconds) {
    cordialApi.inAppMessageShow((long) delayInMilliseconds);
  }

  public void processDeepLink(String url) {
    cordialApi.processDeepLink(url);
  }

  /**
   * Opens the deep link of the push that started the current activity, taking its mcID as the
   * current one; an activity without one is left alone.
   */
  public void processPushNotificationDeepLink(ReactApplicationContext context) {
    Activity activity = context.getCurrentActivity();
    if (activity == null) {
      return;
    }
    Intent intent = activity.getIntent();
    String deepLink = intent != null ? intent.getStringExtra(CordialNotificationProcessService.DEEP_LINK) : null;
    // Only an intent with a deepLink extra goes on. A push shown without a deep link stops here
    // too, and the current mcID stays as it was.
    if (deepLink == null) {
      return;
    }
    // The mcID is set before the link opens; an intent without the mcID extra sets it to null.
    cordialApi.setCurrentMcID(intent.getStringExtra(CordialNotificationProcessService.MC_ID));
    cordialApi.openDeepLink(deepLink);
  }

  public void requestPushNotificationsPermission(ReadableMap options) {
    cordialApi.requestPushNotificationsPermission();
  }

  /**
   * productID, name, sku and qty are required, and a missing one throws JSONException before any
   * item reaches the API. itemPrice is optional and stays null when absent.
   */
  private static List<CartItem> toCartItems(JSONArray items) throws JSONException {
    List<CartItem> cartItems = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      Double itemPrice = item.has("itemPrice") ? item.getDouble("itemPrice") : null;
      cartItems.add(new CartItem(item.getString("productID"), item.getString("name"), item.getString("sku"),
          item.getInt("qty"), itemPrice));
    }
    return cartItems;
  }
}
