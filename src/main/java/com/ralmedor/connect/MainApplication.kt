/*
 * Supplies the React Native host for the app: the default host on this application, registering
 * only the main React package and with developer support turned off.
 */
package com.ralmedor.connect

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

/** The application that MainActivity's React Native delegate asks for its host. */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage())

        override fun getUseDeveloperSupport(): Boolean = false
      }
}
