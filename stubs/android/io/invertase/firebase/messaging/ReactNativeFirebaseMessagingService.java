package io.invertase.firebase.messaging;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for React Native Firebase's messaging service, which belongs to the React Native host
 * and is not here. It takes what Firebase hands it and passes it on to JS, which here is a log line.
 */
public class ReactNativeFirebaseMessagingService extends FirebaseMessagingService {

  static final String TAG = "RNFirebaseMsgService";

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    Log.d(TAG, "message to JS: " + remoteMessage.getMessageId() + " " + remoteMessage.getData());
  }

  @Override
  public void onNewToken(@NonNull String token) {
    Log.d(TAG, "token to JS: " + token);
  }
}
