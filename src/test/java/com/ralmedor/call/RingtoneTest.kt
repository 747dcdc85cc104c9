/*
 * Tests caching a ring tone from base64 text, and which tone the ringer plays, at what volume and
 * for how long. played builds a data source the way the shadow MediaPlayer records one, so that a
 * player's source can be compared with a URI.
 */
package com.ralmedor.call

import android.net.Uri
import android.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RingtoneTest : ModuleTest() {

    /**
     * A few raw bytes encoded as base64, used as the content of a tone file.
     */
    private val tone = Base64.encodeToString(byteArrayOf(82, 73, 70, 70), Base64.DEFAULT)

    private fun played(uri: String) = DataSource.toDataSource(app, Uri.parse(uri))

    @Test
    fun cacheRingtoneStoresDecodableBytesOnly() {
        assertEquals(false, module.call("hasRingtone", "chime"))
        assertEquals(true, settled(module.call("cacheRingtone", "chime", tone)))
        assertEquals(true, module.call("hasRingtone", "chime"))
        // Text that is not base64, or that is empty, is refused and leaves no file behind.
        assertEquals(false, settled(module.call("cacheRingtone", "bad", "@@ not base64 @@")))
        assertEquals(false, settled(module.call("cacheRingtone", "empty", "")))
        assertEquals(false, module.call("hasRingtone", "bad"))
        assertEquals(false, module.call("hasRingtone", "empty"))
    }

    @Test
    fun ringerPlaysChosenToneAtChosenVolumeUntilRingTime() {
        push("call-1")
        // With no tone chosen, the player uses the app's raw ringtone resource.
        assertEquals(played("android.resource://com.ralmedor.connect/${com.ralmedor.connect.R.raw.ringtone}"), shadowOf(Ringer.player).dataSource)
        module.call("dismissIncomingCall", "call-1")

        module.call("cacheRingtone", "chime", tone)
        module.call("setRingtone", "chime", 0.4)
        // A null volume leaves the stored 0.4 in place.
        module.call("setRingtone", "chime", null)
        push("call-2")
        // Kept locally because stop clears Ringer.player.
        val player = Ringer.player!!
        assertEquals(played("file://${app.filesDir}/ringtones/chime"), shadowOf(player).dataSource)
        assertEquals(0.4f, shadowOf(player).leftVolume)
        assertTrue(player.isLooping)

        // One millisecond short of RING_MS the tone still plays; the last millisecond runs the
        // timeout, which stops and clears the player.
        ShadowLooper.idleMainLooper(IncomingCall.RING_MS - 1, TimeUnit.MILLISECONDS)
        assertTrue(player.isPlaying)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertNull(Ringer.player)
    }
}
