// Stand-in for the device's screen and its media projection service, which Robolectric lacks:
// a granted consent gives a projection with a virtual display; stopping it calls its callback.
package com.ralmedor.call.stubs

import android.app.Activity
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowMediaProjection {
    private var callback: MediaProjection.Callback? = null
    private var handler: Handler? = null

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        this.callback = callback
        this.handler = handler
    }

    /** The display; no frames: Robolectric's ImageReader can't pass them on (see the README). */
    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay = Shadow.newInstanceOf(VirtualDisplay::class.java)

    @Implementation
    fun stop() {
        callback?.let { cb -> handler?.post { cb.onStop() } }
    }
}

