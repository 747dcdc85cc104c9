// Stand-in for the web app's server: answers POST /api/connect/call-action on 127.0.0.1 and keeps
// what it received, for the tests and the start example.
package com.ralmedor.call.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CallActionServer : AutoCloseable {

    data class Received(val action: String, val callId: String, val threadId: String, val cookie: String?)

    private val received = LinkedBlockingQueue<Received>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/connect/call-action") { exchange ->
            if (exchange.requestMethod == "POST") {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                received += Received(
                    body.getString("action"),
                    body.getString("callId"),
                    body.getString("threadId"),
                    exchange.requestHeaders.getFirst("Cookie"),
                )
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(405, -1)
            }
            exchange.close()
        }
        start()
    }

    val origin = "http://127.0.0.1:${server.address.port}"

    /** The next request received, waiting up to five seconds; null when none came. */
    fun next(): Received? = received.poll(5, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
