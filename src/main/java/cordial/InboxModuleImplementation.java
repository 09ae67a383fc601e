/*
 * Bridges the inbox between JS and one CordialInboxMessageApi. JS maps become a PageRequest and
 * InboxFilterParams, results and errors go back through the JS Callbacks, and a fetched Page is
 * rebuilt as a WritableMap of plain values that JS can read. emitInboxMessageEvent goes the other
 * way and pushes a map holding only mcID to JS listeners.
 */
package cordial;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pritevan.api.CordialInboxMessageApi;
import com.pritevan.feature.inboxmessage.InboxFeedMessage;
import com.pritevan.feature.inboxmessage.InboxMessagePreviewData;
import com.pritevan.feature.inboxmessage.getinboxmessages.model.InboxFilterParams;
import com.pritevan.network.request.Page;
import com.pritevan.network.request.PageRequest;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** The React Native module's inbox calls on the SDK, and the new-message event to JS. */
public final class InboxModuleImplementation {

  /**
   * JS listeners subscribe under this event name.
   */
  public static final String NEW_INBOX_MESSAGE_EVENT = "inboxMessageReceived";

  private final CordialInboxMessageApi inboxMessageApi = new CordialInboxMessageApi();

  public void emitInboxMessageEvent(ReactApplicationContext context, String mcID) {
    WritableMap params = Arguments.createMap();
    params.putString("mcID", mcID);
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(NEW_INBOX_MESSAGE_EVENT, params);
  }

  /** pageRequest holds page and size; inboxFilter may hold isRead. onSuccess gets the page. */
  public void fetchInboxMessages(ReadableMap pageRequest, ReadableMap inboxFilter, Callback onSuccess,
      Callback onFailure) {
    // JS numbers arrive as doubles and getInt converts them, so page 1.0 and size 1.0 ask for page
    // 1 holding one message.
    PageRequest request = new PageRequest(pageRequest.getInt("page"), pageRequest.getInt("size"));
    // isRead is set only when the filter map exists, has the key and its value is not null. Any
    // other case gives null, which asks for no filter.
    Boolean isRead = inboxFilter != null && inboxFilter.hasKey("isRead") && !inboxFilter.isNull("isRead")
        ? inboxFilter.getBoolean("isRead") : null;
    // The Kotlin function types these lambdas implement return Unit, hence Unit.INSTANCE. The
    // failure lambda passes the API's error text on unchanged.
    inboxMessageApi.fetchInboxMessages(request, new InboxFilterParams(isRead), page -> {
      onSuccess.invoke(toMap(page));
      return Unit.INSTANCE;
    }, error -> {
      onFailure.invoke(error);
      return Unit.INSTANCE;
    });
  }

  public void fetchInboxMessageContent(String mcID, Callback onSuccess, Callback onFailure) {
    inboxMessageApi.fetchInboxMessageContent(mcID, content -> {
      onSuccess.invoke(content);
      return Unit.INSTANCE;
    }, error -> {
      onFailure.invoke(error);
      return Unit.INSTANCE;
    });
  }

  public void markInboxMessagesRead(ReadableArray mcIDs) {
    // The JS array is copied element by element into a Java list of strings.
    inboxMessageApi.markInboxMessagesRead(toStrings(mcIDs));
  }

  public void markInboxMessagesUnread(ReadableArray mcIDs) {
    inboxMessageApi.markInboxMessagesUnread(toStrings(mcIDs));
  }

  public void deleteInboxMessage(String mcID) {
    inboxMessageApi.deleteInboxMessage(mcID);
  }

  public void sendInboxMessageReadEvent(String mcID) {
    inboxMessageApi.sendInboxMessageReadEvent(mcID);
  }

  private static List<String> toStrings(ReadableArray array) {
    List<String> strings = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      strings.add(array.getString(i));
    }
    return strings;
  }

  /**
   * Each content item is cast to InboxFeedMessage, so a page holding any other type throws
   * ClassCastException.
   */
  private static WritableMap toMap(Page page) {
    WritableArray content = Arguments.createArray();
    for (Object item : page.getContent()) {
      InboxFeedMessage message = (InboxFeedMessage) item;
      WritableMap map = Arguments.createMap();
      map.putString("mcID", message.getMcID());
      map.putBoolean("isRead", message.isRead());
      InboxMessagePreviewData preview = message.getPreviewData();
      // A message without preview data gets no previewData key at all, rather than a null one.
      if (preview != null) {
        WritableMap previewMap = Arguments.createMap();
        previewMap.putString("title", preview.getTitle());
        previewMap.putString("description", preview.getDescription());
        previewMap.putString("cta", preview.getCta());
        previewMap.putString("imageUrl", preview.getImageUrl());
        previewMap.putString("deepLink", preview.getDeepLink());
        map.putMap("previewData", previewMap);
      }
      content.pushMap(map);
    }
    WritableMap map = Arguments.createMap();
    // With two matching messages, size 1 and page 1, current is 1 and last is 2.
    map.putInt("current", page.getCurrent());
    map.putInt("last", page.getLast());
    map.putArray("content", content);
    return map;
  }
}
