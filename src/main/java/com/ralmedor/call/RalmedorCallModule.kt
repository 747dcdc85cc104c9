package com.ralmedor.call

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module that exposes incoming-call notifications, the call foreground service, screen
 * capture, ringtone caching and native Google sign-in to JS.
 */
class RalmedorCallModule : Module() {
    // The system dialog's result is delivered to the activity, not a JS promise; this holds the
    // pending Share resolver from startScreenCapture() until onActivityResult() answers it.
    private var pendingShare: ((Boolean) -> Unit)? = null

    override fun definition() = ModuleDefinition {
        Name("RalmedorCall")

        // Stores the web app's origin and makes sure the incoming-call channel exists.
        Function("configure") { origin: String ->
            IncomingCall.setOrigin(context, origin)
            IncomingCall.ensureChannel(context)
        }

        /**
         * Whether the app is *currently permitted* to use full-screen intents. On Android 14+ this
         * is a per-app grant ([NotificationManager.canUseFullScreenIntent]); below 14 this always
         * reports `true`.
         */
        Function("canUseFullScreenIntent") {
            // UPSIDE_DOWN_CAKE is API 34, the first level where this grant exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // A missing NotificationManager reads as not permitted.
            nm?.canUseFullScreenIntent() == true
        }

        /**
         * Opens the system settings screen where the user can grant "Full-screen notifications"
         * (`USE_FULL_SCREEN_INTENT`) to this app. Returns whether the request could be launched.
         * On API < 34 this is a no-op that reports `false`.
         */
        Function("openFullScreenIntentSettings") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function false
            // NEW_TASK is required because this context need not be an Activity.
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}"),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            try {
                context.startActivity(intent)
                true
            } catch (_: Exception) {
                false
            }
        }

        // ── Screen share ──
        // The consent dialog launched by startScreenCapture() reports back here.
        OnActivityResult { _, result ->
            if (result.requestCode != SCREEN_CAPTURE_REQUEST) return@OnActivityResult
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                // Set before the delayed start so the foreground service already carries the
                // projection type when capture begins.
                CallForegroundService.setProjection(context, true)
                // Give the service a beat to become the foreground type; start and report success
                // when the capture actually runs.
                Handler(Looper.getMainLooper()).postDelayed({
                    ScreenCapture.onStopped = {
                        CallForegroundService.setProjection(context, false)
                    }
                    val started = ScreenCapture.start(context, result.resultCode, data)
                    // On failure, drop the stop hook and the projection flag so the service does
                    // not keep the media-projection type with no capture running.
                    if (!started) {
                        ScreenCapture.onStopped = null
                        CallForegroundService.setProjection(context, false)
                    }
                    // Cleared after use so a repeated result with the same request code cannot
                    // resolve an already settled promise.
                    pendingShare?.invoke(started)
                    pendingShare = null
                }, 300)
            } else {
                Log.i("RalmedorCall", "share_consent declined")
                pendingShare?.invoke(false)
                pendingShare = null
            }
        }

        AsyncFunction("startScreenCapture") { promise: Promise ->
            if (!CallForegroundService.running) { promise.resolve(false); return@AsyncFunction }
            // No sharing while an incoming call is active.
            if (IncomingCall.active != null) { promise.resolve(false); return@AsyncFunction }
            // An active capture reports success without showing the consent dialog again.
            if (ScreenCapture.running) { promise.resolve(true); return@AsyncFunction }
            // Throws when no activity is attached, which rejects the promise instead of resolving
            // it.
            val activity = appContext.throwingActivity
            val mgr = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as? MediaProjectionManager
            if (mgr == null) { promise.resolve(false); return@AsyncFunction }
            // Only one consent request can be pending. A second call before the result arrives
            // replaces this resolver, and the result then answers the later promise.
            pendingShare = { promise.resolve(it) }
            activity.startActivityForResult(mgr.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST)
        }

        Function("stopScreenCapture") {
            ScreenCapture.stop()
            CallForegroundService.setProjection(context, false)
        }

        // Latest shared frame from the screen capture.
        Function("screenFrame") { ScreenCapture.latestFrame() }

        // Read-only share throughput stats.
        Function("screenCaptureStats") {
            // A startedAt of 0 means capture has not started, so ms stays 0 and fps reports 0.0.
            // For example, 150 frames over 5000 ms gives 30.0 fps.
            val ms = if (ScreenCapture.startedAt == 0L) 0L
                     else SystemClock.elapsedRealtime() - ScreenCapture.startedAt
            mapOf(
                "running" to ScreenCapture.running,
                "frames" to ScreenCapture.frames,
                "ms" to ms,
                "fps" to if (ms > 0) ScreenCapture.frames * 1000.0 / ms else 0.0,
                "width" to ScreenCapture.width,
                "height" to ScreenCapture.height,
            )
        }

        // ── Call-duration foreground service ──
        Function("startCallService") { title: String?, muted: Boolean, sharing: Boolean ->
            CallForegroundService.start(context, title, muted, sharing)
        }
        Function("stopCallService") { CallForegroundService.stop(context) }
        Function("isCallServiceRunning") { CallForegroundService.running }

        Function("setRingtone") { tone: String, volume: Double? ->
            RingtoneStore.setChosenId(context, tone)
            // A null volume leaves the stored volume unchanged.
            volume?.let { RingtoneStore.setVolume(context, it.toFloat()) }
        }

        // Whether this tone's audio is already stored on the device.
        Function("hasRingtone") { tone: String -> RingtoneStore.has(context, tone) }

        // Caches a tone the web app fetched; its audio arrives base64-encoded. Resolves false if
        // the data can't be decoded or is empty.
        AsyncFunction("cacheRingtone") { tone: String, base64: String ->
            val bytes = try {
                // Malformed base64 throws here, and the function resolves false.
                Base64.decode(base64, Base64.DEFAULT)
            } catch (_: Exception) {
                return@AsyncFunction false
            }
            if (bytes.isEmpty()) false else RingtoneStore.save(context, tone, bytes)
        }

        // Claims the given call for this device.
        Function("claimCall") { callId: String -> IncomingCall.claim(context, callId) }

        // Launches native Google sign-in for the given web client id and resolves with its result
        // map. Runs on the main queue.
        AsyncFunction("signInWithGoogle") { webClientId: String, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                // Resolves with a failure map instead of rejecting, so JS handles every outcome
                // the same way.
                promise.resolve(mapOf("ok" to false, "reason" to "failed", "detail" to "no activity"))
                return@AsyncFunction
            }
            GoogleSignIn.start(activity, webClientId) { promise.resolve(it) }
        }.runOnQueue(Queues.MAIN)

        // Cancels the incoming-call alert for the given call, if one is given.
        Function("dismissIncomingCall") { callId: String? ->
            if (callId != null) IncomingCall.cancel(context, callId)
        }
    }

    /**
     * Throws ReactContextLost once the React context is gone, so every function using it fails
     * with that error.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    companion object {
        // Lets OnActivityResult ignore results meant for other requests.
        private const val SCREEN_CAPTURE_REQUEST = 3077
    }
}
