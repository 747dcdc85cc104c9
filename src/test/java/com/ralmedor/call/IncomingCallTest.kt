/*
 * Tests the ringing path from a call push to the notification, the incoming call screen, the ring
 * tone and the actions posted to the server. screen opens the activity from the intent saved in
 * the notification's full-screen or Answer pending intent. assertRingGone checks the three traces
 * a ring leaves: the player, the active call and the notification. The server returns posted
 * actions in order, so a test that checks a decline first drains the ringing acknowledgement.
 */
package com.ralmedor.call

import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.ralmedor.call.stubs.CallActionServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : ModuleTest() {

    private fun screen(auto: Boolean = false): IncomingCallActivity {
        val n = notificationManager.allNotifications.single()
        // Actions are ordered Decline then Answer, so index 1 opens the screen with auto-answer.
        val pending = if (auto) n.actions[1].actionIntent else n.fullScreenIntent
        return Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(pending).savedIntent).setup().get()
    }

    private fun text(screen: IncomingCallActivity, id: Int) = screen.findViewById<android.widget.TextView>(id)!!.text

    private fun assertRingGone() {
        assertNull(Ringer.player)
        assertNull(IncomingCall.active)
        assertTrue(notificationManager.allNotifications.isEmpty())
    }

    @Test
    fun configureCreatesSilentMaxChannel() {
        // The channel has maximum importance and no sound; the tone comes from Ringer, not from
        // the channel.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ralmedor_calls_native_v1")!!
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertNull(channel.sound)
        // configure stores the given origin, and origin reads it back.
        assertEquals(server.origin, IncomingCall.origin(app))
    }

    @Test
    fun callPushRings() {
        push("call-1")
        val notification = notificationManager.allNotifications.single()
        assertEquals("ralmedor_calls_native_v1", notification.channelId)
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
        assertNotNull(notification.fullScreenIntent)
        assertTrue(Ringer.player!!.isPlaying)
        // Ringing also posts a ringing acknowledgement that names the call and thread.
        val ack = server.next()!!
        assertEquals(listOf("ringing", "call-1", "thread-1"), listOf(ack.action, ack.callId, ack.threadId))
    }

    @Test
    fun pushesThatDoNotRing() {
        // Without a callId, nothing shows.
        push(null)
        assertTrue(notificationManager.allNotifications.isEmpty())

        // A claimed call neither shows nor rings, but it is still acknowledged.
        module.call("claimCall", "call-2")
        push("call-2")
        assertTrue(notificationManager.allNotifications.isEmpty())
        assertNull(Ringer.player)
        assertEquals("ringing", server.next()!!.action)

        // With notifications disabled, the call is not made active and no tone plays.
        notificationManager.setNotificationsEnabled(false)
        push("call-3")
        assertNull(IncomingCall.active)
        assertNull(Ringer.player)
    }

    @Test
    fun screenShowsCallAndAnswersOnDeepLink() {
        push("call-1", video = true)
        val screen = screen()
        assertEquals("Ada Lovelace", text(screen, R.id.ralmedor_name))
        assertEquals("Incoming video call", text(screen, R.id.ralmedor_sub))
        screen.findViewById<android.view.View>(R.id.ralmedor_answer)!!.performClick()
        val link = shadowOf(app).nextStartedActivity
        // The deep link percent-encodes the name, and a video call gives mode=video.
        assertEquals(
            "corovusconnect://call?callId=call-1&threadId=thread-1&fromUserId=user-7&fromName=Ada%20Lovelace&mode=video",
            link.dataString,
        )
        assertTrue(screen.isFinishing)
        assertRingGone()
    }

    @Test
    fun answerActionAnswersAtOnceAndVoiceCallsSaySo() {
        push("call-1")
        val screen = screen(auto = true)
        assertEquals("Incoming voice call", text(screen, R.id.ralmedor_sub))
        // The Answer action needs no click because the screen answers on show; a voice call gives
        // mode=audio.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("mode=audio"))
        assertRingGone()
    }

    @Test
    fun dismissFinishesScreenAndStopsRing() {
        push("call-1")
        val screen = screen()
        module.call("dismissIncomingCall", "call-1")
        assertTrue(screen.isFinishing)
        assertRingGone()
    }

    @Test
    fun declineFromNotificationAndScreenPostsWithCookie() {
        // The cookie set for the server origin must travel with each decline.
        CookieManager.getInstance().setCookie(server.origin, "session=s1")
        push("call-1")
        // Drains the ringing acknowledgement so that the next record is the decline.
        server.next()
        notificationManager.allNotifications.single().actions[0].actionIntent.send()
        // The action goes through a broadcast, which is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertRingGone()
        assertEquals(CallActionServer.Received("decline", "call-1", "thread-1", "session=s1"), server.next())

        push("call-2")
        server.next()
        val screen = screen()
        screen.findViewById<android.view.View>(R.id.ralmedor_decline)!!.performClick()
        assertTrue(screen.isFinishing)
        assertRingGone()
        assertEquals(CallActionServer.Received("decline", "call-2", "thread-1", "session=s1"), server.next())
    }
}
