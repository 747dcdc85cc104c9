package com.ralmedor.call

import android.os.Bundle

/** An incoming call as its push carries it; the screen and the receiver get it back as a Bundle. */
data class CallPush(
    val callId: String,
    val threadId: String,
    val fromUserId: String,
    val fromName: String,
    val video: Boolean,
) {
    fun toBundle(): Bundle = Bundle().apply {
        putString("callId", callId)
        putString("threadId", threadId)
        putString("fromUserId", fromUserId)
        putString("fromName", fromName)
        putString("video", video.toString())
    }

    companion object {
        /** Reads a call from push data or from [toBundle]'s keys; null when callId is missing. */
        fun read(value: (String) -> String?): CallPush? {
            val callId = value("callId")?.takeIf { it.isNotEmpty() } ?: return null
            return CallPush(
                callId,
                value("threadId") ?: "",
                value("fromUserId") ?: "",
                value("fromName") ?: "",
                value("video") == "true",
            )
        }

        fun from(extras: Bundle?): CallPush? = extras?.let { read(it::getString) }

        fun from(data: Map<String, String>): CallPush? = read(data::get)
    }
}
