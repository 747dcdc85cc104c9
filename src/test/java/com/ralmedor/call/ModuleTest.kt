/*
 * Gives each test a fresh application, action server and module definition. The module is
 * configured before each test and reset after it, and helpers deliver a push and read a promise
 * that has already settled.
 */
package com.ralmedor.call

import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ralmedor.call.stubs.CallActionServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The module as the JS app reaches it, configured with the web app server stand-in's origin. */
abstract class ModuleTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = CallActionServer()
    protected val expo = AppContext(app)
    protected val module = RalmedorCallModule().apply { appContext = expo }.definition()
    protected val notificationManager = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun configure() {
        // Every data source gets a 60 000 ms media info, so the shadow MediaPlayer can prepare
        // whichever tone the ringer picks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        module.call("configure", server.origin)
    }

    @After
    fun reset() {
        // IncomingCall and ScreenCapture keep their state statically, so an active call and a
        // running capture are ended here before the next test.
        IncomingCall.active?.let { IncomingCall.cancel(app, it.callId) }
        ScreenCapture.stop()
        server.close()
    }

    /** Delivers a call push to the app's push service. */
    protected fun push(callId: String?, video: Boolean = false, fromName: String = "Ada Lovelace") {
        val data = Bundle()
        // A null callId leaves the key out, which CallPush reads as no call.
        if (callId != null) data.putString("callId", callId)
        data.putString("threadId", "thread-1")
        data.putString("fromUserId", "user-7")
        data.putString("fromName", fromName)
        data.putString("video", video.toString())
        Robolectric.buildService(CallPushService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    /**
     * Fails unless the promise had settled before the call returned.
     */
    protected fun settled(value: Any?): Any? = (value as Promise).also { check(it.settled) }.value
}
