package com.ralmedor.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : ModuleTest() {

    @Test
    fun callPushRings() {
        push("call-1")
        val notification = notificationManager.allNotifications.single()
        assertEquals("ralmedor_calls_native_v1", notification.channelId)
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
        assertNotNull(notification.fullScreenIntent)
        assertTrue(Ringer.player!!.isPlaying)
        val ack = server.next()!!
        assertEquals(listOf("ringing", "call-1", "thread-1"), listOf(ack.action, ack.callId, ack.threadId))
    }
}
