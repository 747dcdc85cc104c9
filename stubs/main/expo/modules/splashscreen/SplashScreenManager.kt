// Stand-in for expo-splash-screen, built only by Expo's toolchain. The activity's theme
// (Theme.App.SplashScreen) is the splash; this keeps the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
    var activity: WeakReference<Activity>? = null
        private set

    fun registerOnActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
