// Stand-in for Expo's module runtime (expo-modules-core), which only Expo's Gradle and NDK
// toolchain builds and only React Native's JS engine runs: the app's context and a JS promise.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.Exceptions

class AppContext(var reactContext: Context?, var currentActivity: Activity? = null) {
    val throwingActivity: Activity
        get() = currentActivity ?: throw Exceptions.MissingActivity()
}

/** A JS promise: it keeps the first value or error it is settled with. */
class Promise {
    @Volatile var settled = false
        private set
    @Volatile var value: Any? = null
        private set
    @Volatile var error: Throwable? = null
        private set

    @Synchronized
    fun resolve(value: Any?) {
        if (settled) return
        this.value = value
        settled = true
    }

    @Synchronized
    fun reject(error: Throwable) {
        if (settled) return
        this.error = error
        settled = true
    }
}
