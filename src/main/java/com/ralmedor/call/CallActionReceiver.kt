package com.ralmedor.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Decline action of the incoming call notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.ralmedor.call.DECLINE") return
        val call = CallPush.from(intent.extras) ?: return
        // Keeps the broadcast alive until the decline POST is done.
        val pending = goAsync()
        IncomingCall.decline(context.applicationContext, call) { pending.finish() }
    }
}
