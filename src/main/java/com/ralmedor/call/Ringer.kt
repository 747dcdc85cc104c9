/*
 * Plays the ring tone through one MediaPlayer at a time. Start first stops any current player,
 * then prepares a new looping one and posts a main-thread timeout that calls stop. Both methods
 * are synchronized on the object, and stop removes the timeout so that an old one cannot end a
 * later ring.
 */
package com.ralmedor.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Plays the chosen ring tone in a loop until stopped or until [IncomingCall.RING_MS] pass. */
object Ringer {

    internal var player: MediaPlayer? = null
        private set

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val timeout = Runnable { stop() }

    @Suppress("DEPRECATION")
    private fun tone(ctx: Context): Uri? {
        // A cached chosen tone wins. Otherwise a raw resource named ringtone is looked up by name,
        // and an id of 0 means it is absent, so nothing plays.
        RingtoneStore.chosenFile(ctx)?.let { return Uri.fromFile(it) }
        val id = ctx.resources.getIdentifier("ringtone", "raw", ctx.packageName)
        return if (id != 0) Uri.parse("android.resource://${ctx.packageName}/$id") else null
    }

    @Synchronized
    fun start(ctx: Context) {
        stop()
        // With no tone, start returns after stopping, so any earlier ring ends and nothing new
        // plays.
        val uri = tone(ctx) ?: return
        val volume = RingtoneStore.volume(ctx)
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            p.setDataSource(ctx, uri)
            p.isLooping = true
            p.setVolume(volume, volume)
            p.prepare()
            p.start()
        } catch (e: Exception) {
            Log.w("RalmedorCall", "ring_failed ${e.javaClass.simpleName}")
            p.release()
            return
        }
        player = p
        handler.postDelayed(timeout, IncomingCall.RING_MS)
    }

    @Synchronized
    fun stop() {
        handler.removeCallbacks(timeout)
        val p = player ?: return
        player = null
        try {
            p.stop()
        } catch (_: Exception) {
        }
        p.release()
    }
}
