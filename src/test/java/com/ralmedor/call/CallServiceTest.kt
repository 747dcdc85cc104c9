/*
 * Tests the call foreground service and screen capture through the module, and drives the service
 * by hand because Robolectric does not run started services. startService reuses one controller
 * per test, so later starts reach the same instance as they would on a device. The @After hook
 * destroys that instance so that the running flag resets. consent plays the screen capture consent
 * flow on a plain activity and idles the main looper for the result. The tests follow the
 * notification text, the foreground type bits and the capture state through start, share, refusal
 * and an incoming call.
 */
package com.ralmedor.call

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import com.ralmedor.call.stubs.ShadowMediaProjection
import com.ralmedor.call.stubs.ShadowMediaProjectionManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaProjectionManager::class, ShadowMediaProjection::class], qualifiers = "w1000dp-h700dp-xhdpi")
class CallServiceTest : ModuleTest() {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    private val projection = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION

    private var service: ServiceController<CallForegroundService>? = null

    /** Starts the service as the system does: created once, then a command for each start. */
    private fun startService(title: String?, muted: Boolean, sharing: Boolean): CallForegroundService {
        module.call("startCallService", title, muted, sharing)
        // Created only on the first start, so onCreate runs once, as it would on a device.
        val controller = service ?: Robolectric.buildService(CallForegroundService::class.java).create()
        service = controller
        // The module's start intent is taken from the shadow application and delivered as the
        // command.
        controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        return controller.get()
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    private fun consent(requestCode: Int, resultCode: Int): Promise {
        expo.currentActivity = activity
        val promise = module.call("startScreenCapture") as Promise
        // The consent screen must be started for a result with the request code that the delivered
        // result is matched against.
        assertEquals(3077, shadowOf(activity).nextStartedActivityForResult.requestCode)
        module.activityResult(activity, OnActivityResultPayload(requestCode, resultCode, Intent()))
        // Gives the capture time to start after consent before the promise is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return promise
    }

    @Test
    fun callServiceRunsInForegroundWithItsNotification() {
        assertEquals(false, module.call("isCallServiceRunning"))
        val service = startService("Ada", true, true)
        assertEquals(true, module.call("isCallServiceRunning"))
        var n = shadowOf(service).lastForegroundNotification
        assertEquals("Ada", n.extras.getString(Notification.EXTRA_TITLE))
        // With both flags set, the two states are joined with " · ".
        assertEquals("Muted · Sharing screen", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(mic, service.foregroundServiceType)

        CallForegroundService.setProjection(app, true)
        // setProjection rebuilds the foreground type on the live instance: first microphone plus
        // media projection, then microphone alone.
        assertEquals(mic or projection, service.foregroundServiceType)
        CallForegroundService.setProjection(app, false)
        assertEquals(mic, service.foregroundServiceType)

        startService(null, false, false)
        n = shadowOf(service).lastForegroundNotification
        // A null title falls back to the ongoing-call string and no flags leave the text empty,
        // all on the same instance.
        assertEquals("Call in progress", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT) ?: "")

        module.call("stopCallService")
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // stopCallService only records the stop, so the test destroys the service itself for
        // running to turn false.
        this.service!!.destroy()
        this.service = null
        assertEquals(false, module.call("isCallServiceRunning"))
    }

    @Test
    fun screenShareStartsAfterConsentAndStops() {
        val service = startService(null, false, false)
        assertEquals(true, consent(3077, Activity.RESULT_OK).value)
        assertTrue(ScreenCapture.running)
        assertEquals(mic or projection, service.foregroundServiceType)
        @Suppress("UNCHECKED_CAST")
        val stats = module.call("screenCaptureStats") as Map<String, Any>
        // The expected 1280 × 896 keeps the 10:7 shape of the 1000dp × 700dp screen that the
        // config sets; no frames have been captured yet.
        assertEquals(listOf(true, 0L, 1280, 896), listOf(stats["running"], stats["frames"], stats["width"], stats["height"]))
        assertNull(module.call("screenFrame"))

        module.call("stopScreenCapture")
        assertFalse(ScreenCapture.running)
        assertEquals(mic, service.foregroundServiceType)
    }

    @Test
    fun screenShareRefusals() {
        // Refused with no current activity, and again while a call is ringing.
        assertEquals(false, settled(module.call("startScreenCapture")))
        startService(null, false, false)
        push("call-1")
        assertEquals(false, settled(module.call("startScreenCapture")))
        module.call("dismissIncomingCall", "call-1")

        // A cancelled consent resolves false; a result for another request code is ignored and
        // leaves the promise open.
        assertEquals(false, consent(3077, Activity.RESULT_CANCELED).value)
        val other = consent(1, Activity.RESULT_OK)
        assertFalse(other.settled)
        assertFalse(ScreenCapture.running)
    }

    @Test
    fun incomingCallStopsScreenShare() {
        val service = startService(null, false, false)
        assertEquals(true, consent(3077, Activity.RESULT_OK).value)
        // A ringing call ends the share and drops the projection type from the service.
        push("call-1")
        assertFalse(ScreenCapture.running)
        assertEquals(mic, service.foregroundServiceType)
    }
}
