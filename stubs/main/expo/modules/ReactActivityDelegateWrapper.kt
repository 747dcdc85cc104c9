// Stand-in for Expo's ReactActivityDelegateWrapper (package expo), built only by Expo's toolchain:
// it keeps the delegate it wraps and acts for the same component.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)
