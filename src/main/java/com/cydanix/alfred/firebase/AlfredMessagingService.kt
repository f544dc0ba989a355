/*
 * Receives FCM token refreshes and incoming messages and hands each straight to MessagingRelay,
 * which delivers, holds or drops it.
 */
package com.cydanix.alfred.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM entry point; forwards to [MessagingRelay].
 */
class AlfredMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        MessagingRelay.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        MessagingRelay.onMessage(message)
    }
}
