package com.ralmedor.call

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the web app's call pushes and rings for each. */
class CallPushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        CallPush.from(message.data)?.let { IncomingCall.show(this, it) }
    }
}
