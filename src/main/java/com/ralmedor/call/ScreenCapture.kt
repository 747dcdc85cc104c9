package com.ralmedor.call

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream

/**
 * On-demand screen sharing.
 * MediaProjection → an offscreen VirtualDisplay whose frames land in an ImageReader; we
 * downscale to <=1280px on the long edge and JPEG-55 them. Frames are pulled by the caller
 * via latestFrame(), which returns only the newest frame not yet collected.
 */
object ScreenCapture {
    /**
     * Both output dimensions are kept at multiples of 16 and the long edge at no more than this.
     */
    private const val LONG_EDGE = 1280

    @Volatile var running = false
        private set

    /**
     * Counts frames published since the last start(); start() resets it, stop() does not, so the
     * stop log shows the session total.
     */
    @Volatile var frames: Long = 0
        private set
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set
    @Volatile var startedAt: Long = 0
        private set

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    // single-slot on purpose: keep only the newest frame so a slow consumer drops
    // intermediate frames instead of backlogging them (bounded buffer).
    @Volatile private var latest: ByteArray? = null
    /**
     * This is true once latestFrame() has returned the current frame, and the frame callback
     * resets it when it publishes a new one.
     */
    @Volatile private var served = false

    @Volatile private var loggedEncodeFailure = false

    // Invoked once when capture stops, then cleared. Null = no listener.
    @Volatile var onStopped: (() -> Unit)? = null

    /** Fit the panel's aspect into <=LONG_EDGE, both dims multiple-of-16. */
    private fun scaled(w: Int, h: Int): Pair<Int, Int> {
        val longEdge = maxOf(w, h)
        // Below the limit, dimensions are only rounded down to multiples of 16, for example
        // 1000x700 becomes 992x688.
        if (longEdge <= LONG_EDGE) return Pair(w and 0xF.inv(), h and 0xF.inv())
        // For example, 2560x1600 gives f = 0.5, so the frame is 1280x800.
        val f = LONG_EDGE.toDouble() / longEdge
        val tw = (w * f).toInt() and 0xF.inv()
        val th = (h * f).toInt() and 0xF.inv()
        // The 16 floor stops a very thin panel from rounding a dimension down to 0.
        return Pair(maxOf(tw, 16), maxOf(th, 16))
    }

    @Synchronized
    fun start(ctx: Context, resultCode: Int, data: Intent): Boolean {
        // A second start while running keeps the existing session and ignores the new grant.
        if (running) return true
        val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager ?: return false
        val dm = DisplayMetrics()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return false
        // Real metrics include the system bars, so the whole panel is captured.
        @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
        val (sw, sh) = scaled(dm.widthPixels, dm.heightPixels)
        val dpi = dm.densityDpi

        val proj = try { mpm.getMediaProjection(resultCode, data) } catch (e: SecurityException) {
            Log.w("RalmedorCall", "share_denied reason=no_typed_fgs"); return false
        } catch (e: Exception) {
            Log.w("RalmedorCall", "share_denied reason=projection_refused"); return false
        }
        if (proj == null) { Log.w("RalmedorCall", "share_denied reason=null_projection"); return false }

        val t = HandlerThread("ralmedor-capture").apply { start() }
        val h = Handler(t.looper)

        // If the system stops the projection on its own, tear down the capture state.
        proj.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                Log.i("RalmedorCall", "share_stop reason=system")
                stop()
            }
        }, h)

        // acquireLatestImage needs at least two buffers to be able to drop stale frames.
        val reader = ImageReader.newInstance(sw, sh, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ r: ImageReader ->
            val img: Image? = try { r.acquireLatestImage() } catch (e: Exception) { null }
            if (img != null) {
                try {
                    // The flag is checked again after encoding, so a frame that finishes during
                    // stop() is not published after stop() cleared the slot.
                    if (running) {
                        val bytes = encode(img, sw, sh)
                        if (running) {
                            // Bytes are stored before served is cleared, so a poll that sees
                            // served false gets the new frame.
                            latest = bytes
                            served = false
                            frames += 1
                        }
                    }
                } catch (e: Exception) {
                    // Only the first failure before any frame is logged, which avoids a log line
                    // per frame.
                    if (frames == 0L && !loggedEncodeFailure) {
                        loggedEncodeFailure = true
                        Log.w("RalmedorCall", "share_encode_failed ${e.javaClass.simpleName}")
                    }
                } finally {
                    // The image is always closed; otherwise both reader buffers stay held and
                    // capture stalls.
                    try { img.close() } catch (e: Exception) {}
                }
            }
        }, h)

        val vd = try {
            proj.createVirtualDisplay(
                "ralmedor-screen", sw, sh, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface,
                object : VirtualDisplay.Callback() {
                    override fun onStopped() {
                        Log.i("RalmedorCall", "share_stop reason=display")
                        stop()
                    }
                }, h,
            )
        } catch (e: Exception) {
            Log.w("RalmedorCall", "share_denied reason=virtual_display ${e.javaClass.simpleName}")
            // proj.stop() may fire onStop, which calls stop(); that call returns early because
            // running is false and projection is still null.
            try { proj.stop() } catch (_: Exception) {}
            try { reader.close() } catch (_: Exception) {}
            t.quitSafely()
            return false
        }

        // State is published and running set last, so the frame listener drops anything that
        // arrives before this point.
        projection = proj; display = vd; this.reader = reader; thread = t; handler = h
        width = sw; height = sh; frames = 0; loggedEncodeFailure = false; startedAt = SystemClock.elapsedRealtime(); running = true
        Log.i("RalmedorCall", "share_start w=$sw h=$sh dpi=$dpi")
        return true
    }

    // The live projection, display and reader, released by stop().
    @Volatile private var projection: MediaProjection? = null
    @Volatile private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null

    /** The newest uncollected frame as a base64 JPEG, or null if none. Collecting marks it
     *  consumed so the next poll only returns a genuinely new frame. Single-slot so a slow
     *  consumer drops intermediate frames (bounded buffer). */
    fun latestFrame(): String? {
        if (!running) return null
        if (served) return null
        val b = latest ?: return null
        served = true
        return Base64.encodeToString(b, Base64.NO_WRAP)
    }

    // Convert the RGBA frame to a JPEG. The ImageReader plane rows may be padded to a
    // rowStride wider than width*pixelStride, so copy into a bitmap wide enough for the
    // padding, crop to the exact width, then compress.
    private fun encode(img: Image, w: Int, h: Int): ByteArray {
        val plane = img.planes[0]
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride  // typically 4 for RGBA
        // For example, width 1280, pixelStride 4 and rowStride 5184 give pad (5184 - 5120) / 4 =
        // 16, so the bitmap is 1296 wide.
        val pad = (rowStride - pixelStride * w) / pixelStride   // padding pixels per row
        val wide = Bitmap.createBitmap(w + pad, h, Bitmap.Config.ARGB_8888)
        wide.copyPixelsFromBuffer(plane.buffer)
        val out = ByteArrayOutputStream()
        val cropped = if (pad > 0) Bitmap.createBitmap(wide, 0, 0, w, h) else wide
        cropped.compress(Bitmap.CompressFormat.JPEG, 55, out)
        if (cropped !== wide) cropped.recycle()
        wide.recycle()
        return out.toByteArray()
    }

    /** Reset all capture state. Idempotent (safe to call when not running); each release
        is wrapped in try/catch. Synchronized so concurrent stops can't interleave. */
    @Synchronized
    fun stop() {
        if (!running && projection == null) return
        running = false
        // Fields are cleared before release, so display and projection callbacks that re-enter
        // stop() find nothing to do.
        val d = display; val r = reader; val p = projection; val t = thread
        display = null; reader = null; projection = null; thread = null; handler = null; latest = null; served = false
        try { d?.release() } catch (e: Exception) {}
        try { r?.close() } catch (e: Exception) {}
        try { p?.stop() } catch (e: Exception) {}
        try { t?.quitSafely() } catch (e: Exception) {}
        Log.i("RalmedorCall", "share_stopped frames=$frames")
        // Notify and clear the listener.
        onStopped?.let { cb -> onStopped = null; try { cb() } catch (e: Exception) {} }
    }
}
