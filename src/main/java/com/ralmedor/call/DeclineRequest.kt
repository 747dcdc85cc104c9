/*
 * Reports a call action to the web app: send reads the session cookie for the stored origin on the
 * caller's thread, then a new thread POSTs callId, threadId and action as JSON and runs onDone
 * once the attempt ends.
 */
package com.ralmedor.call

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object DeclineRequest {


    /** POSTs the call's [action] ("decline", or "ringing" for [RingAck]) to the web app. */
    fun send(ctx: Context, call: CallPush, onDone: () -> Unit = {}, action: String = "decline") {
        val origin = IncomingCall.origin(ctx)
        // Read the cookie before handing off to the worker thread.
        val cookie: String? = try {
            CookieManager.getInstance().getCookie(origin)
        } catch (_: Throwable) {
            null
        }
        // A fresh thread per call keeps network I/O off the caller; send returns before the
        // request is made.
        Thread {
            post(origin, call, onDone, cookie, action)
        }.start()
    }

    private fun post(origin: String, call: CallPush, onDone: () -> Unit, cookie: String?, action: String) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$origin/api/connect/call-action").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 4000
                readTimeout = 4000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (!cookie.isNullOrEmpty()) {
                    setRequestProperty("Cookie", cookie)
                }
            }
            val body = JSONObject()
                .put("callId", call.callId)
                .put("threadId", call.threadId)
                .put("action", action)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the exchange and waits for the reply, bounded by the
            // 4-second read timeout.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {}
            // Because onDone sits in finally, it runs after success and after any exception alike,
            // always on the worker thread.
            onDone()
        }
    }
}
