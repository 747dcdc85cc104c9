package com.ralmedor.call

import android.content.Context

/** Tells the web app that this phone rings for the call. */
object RingAck {
    fun send(ctx: Context, call: CallPush) = DeclineRequest.send(ctx, call, action = "ringing")
}
