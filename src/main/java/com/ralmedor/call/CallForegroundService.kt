/*
 * Runs a foreground service for the length of a call, with a low-importance ongoing notification
 * that shows a title and a muted or sharing state line. Callers use the companion's start and
 * stop, and each start delivers a fresh command whose extras replace all three display fields and
 * rebuild the notification. The running instance is kept in a volatile companion field, which
 * running reports and which setProjection uses to redo startForeground with or without the media
 * projection type. The projection flag also lives in the companion, so a value set while no
 * service runs is applied when the next command arrives.
 */
package com.ralmedor.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Keeps the app alive during a call, with an ongoing notification; typed for screen capture too. */
class CallForegroundService : Service() {

    /**
     * Display state, overwritten in full by every start command; an extra missing from the intent
     * reads as null or false.
     */
    private var title: String? = null
    private var muted = false
    private var sharing = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        title = intent?.getStringExtra(EXTRA_TITLE)
        // A null intent makes both flags false, because a null result compared with true is false.
        muted = intent?.getBooleanExtra(EXTRA_MUTED, false) == true
        sharing = intent?.getBooleanExtra(EXTRA_SHARING, false) == true
        // Set before foreground() so that setProjection can reach this instance from now on.
        instance = this
        foreground()
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it kills it.
        return START_NOT_STICKY
    }

    private fun foreground() {
        // Example: muted and sharing give "Muted · Sharing screen"; neither gives an empty text
        // line.
        val state = listOfNotNull("Muted".takeIf { muted }, "Sharing screen".takeIf { sharing })
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(IncomingCall.smallIcon(this))
            .setContentTitle(title ?: getString(R.string.ralmedor_call_ongoing))
            .setContentText(state.joinToString(" · "))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .build()
        // The microphone type is always present, so the type is either microphone alone or
        // microphone ORed with media projection.
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (projection) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    override fun onDestroy() {
        // Cleared so that running turns false once the service is destroyed.
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "ralmedor_call_service"
        private const val NOTIFICATION_ID = 3076
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MUTED = "muted"
        private const val EXTRA_SHARING = "sharing"

        @Volatile
        private var instance: CallForegroundService? = null

        val running: Boolean
            get() = instance != null

        @Volatile
        private var projection = false

        fun start(ctx: Context, title: String?, muted: Boolean, sharing: Boolean) {
            val intent = Intent(ctx, CallForegroundService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MUTED, muted)
                .putExtra(EXTRA_SHARING, sharing)
            ContextCompat.startForegroundService(ctx, intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallForegroundService::class.java))
        }

        /** Adds or drops the mediaProjection type of the running service. */
        fun setProjection(ctx: Context, on: Boolean) {
            projection = on
            instance?.foreground()
        }
    }
}
