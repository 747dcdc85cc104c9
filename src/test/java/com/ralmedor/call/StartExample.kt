package com.ralmedor.call

import android.app.Notification
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays Android's part. The module is configured with the web app server
 * stand-in's origin, a call push reaches the push service, and what the app did is printed.
 * `mvn -q test -Dtest=StartExample [-DfromName=… -Dvideo=true]`
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : ModuleTest() {

    @Test
    fun start() {
        push("call-1", System.getProperty("video") == "true", System.getProperty("fromName", "Ada Lovelace"))
        val n = notificationManager.allNotifications.single()
        println("notification: ${n.extras.getString(Notification.EXTRA_TITLE)} | " +
            "${n.extras.getString(Notification.EXTRA_TEXT)} | actions ${n.actions.map { it.title }} | " +
            "full-screen ${n.fullScreenIntent != null} | ringing ${Ringer.player?.isPlaying}")
        val screen = Robolectric.buildActivity(
            IncomingCallActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent
        ).setup().get()
        val text = { id: Int -> screen.findViewById<TextView>(id)!!.text }
        println("incoming call screen: ${text(R.id.ralmedor_name)} | ${text(R.id.ralmedor_sub)}")
        println("server received: ${server.next()}")
    }
}
