/*
 * Routes incoming Firebase push messages: those the notification process service recognizes are
 * handled by it, and all others go to the React Native Firebase messaging base class. New tokens
 * go first to the base class and then to the process service, each call making a fresh service
 * instance.
 */
package com.seldebex.mobile.residentapp

import com.pritevan.feature.notification.CordialNotificationProcessService
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService

class PushNotificationsService : ReactNativeFirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val processService = CordialNotificationProcessService()
        if (processService.isCordialMessage(message)) {
            processService.processMessage(this, message)
        } else {
            super.onMessageReceived(message)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val processService = CordialNotificationProcessService()
        processService.processNewToken(this, token)
    }
}
