// Stand-in for the system's full-screen intent grant (Android 14+), which Robolectric does not keep:
// NotificationManager.canUseFullScreenIntent answers what the test set.
package com.ralmedor.call.stubs

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class ShadowFullScreenGrant : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = granted

    companion object {
        var granted = false
    }
}
