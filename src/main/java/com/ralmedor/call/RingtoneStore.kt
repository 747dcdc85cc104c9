package com.ralmedor.call

import android.content.Context
import java.io.File
import java.io.IOException

/** The chosen ring tone, its volume, and the tones the web app cached on the device. */
object RingtoneStore {

    private const val PREFS = "ralmedor_ringtone"
    private const val KEY_CHOSEN = "chosen"
    private const val KEY_VOLUME = "volume"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun file(ctx: Context, tone: String) = File(File(ctx.filesDir, "ringtones"), tone)

    fun setChosenId(ctx: Context, tone: String) {
        prefs(ctx).edit().putString(KEY_CHOSEN, tone).apply()
    }

    fun setVolume(ctx: Context, volume: Float) {
        prefs(ctx).edit().putFloat(KEY_VOLUME, volume).apply()
    }

    fun volume(ctx: Context): Float = prefs(ctx).getFloat(KEY_VOLUME, 1f)

    fun has(ctx: Context, tone: String): Boolean = file(ctx, tone).isFile

    fun save(ctx: Context, tone: String, bytes: ByteArray): Boolean = try {
        file(ctx, tone).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        true
    } catch (_: IOException) {
        false
    }

    /** The chosen tone's cached file, or null when none is chosen or cached. */
    fun chosenFile(ctx: Context): File? =
        prefs(ctx).getString(KEY_CHOSEN, null)?.let { file(ctx, it) }?.takeIf { it.isFile }
}
