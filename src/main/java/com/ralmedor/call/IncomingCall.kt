/*
 * Owns the native ring for an incoming call. show posts a full-screen call notification with
 * Decline and Answer actions, starts Ringer and acknowledges with RingAck. cancel, answer and
 * decline stop the ring and clear the shared active call. A short-lived claim table lets the web
 * page take a call over so the native side skips ringing it, and the server origin lives in shared
 * preferences for DeclineRequest to read.
 */
package com.ralmedor.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

object IncomingCall {

    private const val PREFS = "ralmedor_call"
    private const val KEY_ORIGIN = "origin"
    private const val CHANNEL_ID = "ralmedor_calls_native_v1"
    private const val DEFAULT_ORIGIN = "https://calls.example"
    private const val CLAIM_TTL_MS = 90_000L

    /** How long an unanswered call keeps ringing. */
    const val RING_MS = 45_000L

    /** Extra set on the screen intent launched from the Answer button. */
    const val EXTRA_AUTO_ANSWER = "ralmedor_auto_answer"

    // ---- App state --------------------------------------------------------

    @Volatile
    var active: CallPush? = null
        private set

    /**
     * Held weakly so a destroyed activity can still be collected; cancel closes whichever screen
     * is still bound.
     */
    private var screen: WeakReference<IncomingCallActivity> = WeakReference(null)

    // callId → last claim time, capped at 32 entries.
    private val claimed = LinkedHashMap<String, Long>()

    /** The page claimed this call — it rings, we don't. */
    @Synchronized
    fun claim(ctx: Context, callId: String) {
        val now = System.currentTimeMillis()
        // Expired entries are pruned first, then the oldest-inserted keys are evicted while more
        // than 32 remain. A re-claimed id is overwritten in place and keeps its insertion
        // position.
        claimed.entries.removeAll { now - it.value > CLAIM_TTL_MS }
        while (claimed.size > 32) {
            claimed.remove(claimed.keys.first())
        }
        claimed[callId] = now
        // Claiming also cancels any ring already started natively for this call.
        cancel(ctx, callId)
    }

    /**
     * A claim counts only within 90 s of its timestamp. For example, with a claim at t and a push
     * at t+91 s, the call is not claimed and the native side rings.
     */
    @Synchronized
    private fun isClaimed(callId: String): Boolean =
        claimed[callId]?.let { System.currentTimeMillis() - it <= CLAIM_TTL_MS } ?: false

    fun bindScreen(activity: IncomingCallActivity) {
        screen = WeakReference(activity)
    }

    fun unbindScreen(activity: IncomingCallActivity) {
        // Clears only if the same instance is still bound, so an older screen being destroyed
        // cannot undo a newer screen's registration.
        if (screen.get() === activity) screen = WeakReference(null)
    }

    /**
     * Falls back to DEFAULT_ORIGIN when no origin has been saved.
     */
    fun origin(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ORIGIN, DEFAULT_ORIGIN) ?: DEFAULT_ORIGIN

    fun setOrigin(ctx: Context, value: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ORIGIN, value).apply()
    }

    // ---- Channel ----------------------------------------------------------

    /** Creates the silent, max-importance calls channel if it does not exist yet. */
    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left untouched. Once a channel is created the app can no
            // longer change its importance or sound, so edits here only take effect under a new
            // CHANNEL_ID.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_MAX
            ).apply {
                description = "Rings when someone calls you on Coro Stream."
                // Silent: Ringer plays the tone.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    @Suppress("DEPRECATION")
    fun smallIcon(ctx: Context): Int {
        val id = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
        // A zero id means the drawable is absent from the package, so the platform call icon is
        // used.
        return if (id != 0) id else android.R.drawable.sym_action_call
    }

    // ---- Actions ----------------------------------------------------------

    private fun notificationId(callId: String): Int = callId.hashCode()

    private fun screenIntent(ctx: Context, call: CallPush): PendingIntent {
        val intent = Intent(ctx, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtras(call.toBundle())
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent with this
        // call's data, and FLAG_IMMUTABLE keeps the holder from altering it.
        return PendingIntent.getActivity(
            ctx,
            notificationId(call.callId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun declineIntent(ctx: Context, call: CallPush): PendingIntent {
        val intent = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.ralmedor.call.DECLINE"
            putExtras(call.toBundle())
        }
        return PendingIntent.getBroadcast(
            ctx,
            notificationId(call.callId) + 1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The +2 request code keeps this from matching screenIntent. Both target the same activity
     * with the same flags, and extras are ignored when PendingIntents are compared.
     */
    private fun answerIntent(ctx: Context, call: CallPush): PendingIntent {
        val intent = Intent(ctx, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtras(call.toBundle())
            putExtra(EXTRA_AUTO_ANSWER, true)
        }
        return PendingIntent.getActivity(
            ctx,
            notificationId(call.callId) + 2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ---- Display ----------------------------------------------------------

    /** Rings the phone for an incoming call. */
    fun show(ctx: Context, call: CallPush) {
        // The screen could be shared when this call came in.
        if (ScreenCapture.running) {
            Log.i("RalmedorCall", "share_stop reason=incoming_call")
            ScreenCapture.stop()
        }
        // The page claimed this call and rings it itself.
        if (isClaimed(call.callId)) {
            Log.i("RalmedorCall", "ring_skipped reason=page_owns_it call=${call.callId.take(8)}")
            RingAck.send(ctx, call)
            return
        }
        ensureChannel(ctx)
        active = call

        val body = if (call.video) "Incoming video call" else "Incoming voice call"

        // The full-screen and content intents both open the call screen. Ongoing with no
        // auto-cancel keeps the notification up until it is cancelled or the 45 s timeout passes.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(smallIcon(ctx))
            .setContentTitle(call.fromName)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            // Silent: Ringer plays the tone.
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setFullScreenIntent(screenIntent(ctx, call), true)
            .setContentIntent(screenIntent(ctx, call))
            .addAction(0, "Decline", declineIntent(ctx, call))
            .addAction(0, "Answer", answerIntent(ctx, call))
            // An unanswered ring goes away on its own.
            .setTimeoutAfter(RING_MS)
            .build()

        val nmc = NotificationManagerCompat.from(ctx)
        // Before API 26 there are no channels, so only the app-wide switch is checked.
        val channelBlocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.getNotificationChannel(CHANNEL_ID)?.importance == NotificationManager.IMPORTANCE_NONE
        } else false

        // Notifications off or channel blocked: log it and do not ring.
        if (!nmc.areNotificationsEnabled() || channelBlocked) {
            Log.w("RalmedorCall", "ring_refused enabled=${nmc.areNotificationsEnabled()} " +
                "channel_blocked=$channelBlocked")
            active = null
            return
        }
        try {
            nmc.notify(notificationId(call.callId), notification)
        } catch (e: SecurityException) {
            Log.w("RalmedorCall", "ring_refused reason=post_notifications_denied")
            active = null
            return
        }
        // Ringer and RingAck start only after the post succeeds, so a refused notification never
        // plays a tone.
        Ringer.start(ctx)
        RingAck.send(ctx, call)
    }

    /** Stops the ring, whether we rang or the page answered first. */
    fun cancel(ctx: Context, callId: String) {
        // The notification is cancelled for any id. The ringer, active call and screen are touched
        // only when callId matches the active call, so cancelling a stale call leaves a newer ring
        // running.
        NotificationManagerCompat.from(ctx).cancel(notificationId(callId))
        val current = active
        if (current != null && current.callId == callId) {
            Ringer.stop()
            active = null
            screen.get()?.takeIf { !it.isFinishing }?.finish()
        }
    }

    /** Opens the app on the call deep link, falling back to the launcher intent. */
    fun answer(ctx: Context, call: CallPush) {
        Ringer.stop()
        NotificationManagerCompat.from(ctx).cancel(notificationId(call.callId))
        active = null
        // The deep link carries what is needed to join; a video call, for example, sends
        // mode=video. setPackage keeps the link inside this app.
        val uri = Uri.Builder()
            .scheme("corovusconnect")
            .authority("call")
            .appendQueryParameter("callId", call.callId)
            .appendQueryParameter("threadId", call.threadId)
            .appendQueryParameter("fromUserId", call.fromUserId)
            .appendQueryParameter("fromName", call.fromName)
            .appendQueryParameter("mode", if (call.video) "video" else "audio")
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(ctx.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        try {
            ctx.startActivity(intent)
        } catch (_: Exception) {
            // If no activity handles the link, the app's launcher activity opens without call
            // data; with no launcher intent, nothing opens.
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            if (launch != null) ctx.startActivity(launch)
        }
    }

    /**
     * Local ringing stops at once. The server is told afterwards on a background thread, and
     * onDone runs when that attempt ends, whatever its outcome.
     */
    fun decline(ctx: Context, call: CallPush, onDone: () -> Unit = {}) {
        Ringer.stop()
        NotificationManagerCompat.from(ctx).cancel(notificationId(call.callId))
        active = null
        DeclineRequest.send(ctx, call, onDone)
    }
}
