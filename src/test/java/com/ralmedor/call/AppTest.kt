/*
 * Tests the module's Google sign-in and full-screen intent calls, and the main activity's setup,
 * through the module definition that ModuleTest configures. Sign-in is checked through the module,
 * with and without a current activity, and through GoogleSignIn's mapping of credential responses
 * and errors to result maps. A shadow grant flag decides what canUseFullScreenIntent reports. The
 * activity test changes SDK_INT by reflection to compare back-press behaviour on older and newer
 * Android.
 */
package com.ralmedor.call

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.ralmedor.call.stubs.ShadowFullScreenGrant
import com.ralmedor.connect.MainActivity
import com.ralmedor.connect.MainApplication
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFullScreenGrant::class])
class AppTest : ModuleTest() {

    @Test
    fun signInWithGoogle() {
        // With no current activity, the promise is already settled when the call returns, with a
        // failed result that names the missing activity.
        assertEquals(
            mapOf("ok" to false, "reason" to "failed", "detail" to "no activity"),
            settled(module.call("signInWithGoogle", "client-1")),
        )
        // With the credential service reported unavailable, the result arrives only after the main
        // looper runs, so the promise is read after idling it.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        expo.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val promise = module.call("signInWithGoogle", "client-1") as Promise
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        val result = promise.value as Map<String, Any>
        assertEquals(listOf(false, "unavailable"), listOf(result["ok"], result["reason"]))
    }

    @Test
    fun signInResultsMapToJs() {
        val google = GoogleIdTokenCredential.Builder().setId("ada@example.com").setIdToken("id-token").build()
        // A Google ID token credential maps to ok with its token, a password credential maps to
        // failed, and a cancellation maps to cancelled.
        assertEquals(mapOf("ok" to true, "token" to "id-token"), GoogleSignIn.fromResponse(GetCredentialResponse(google)))
        assertEquals("failed", GoogleSignIn.fromResponse(GetCredentialResponse(PasswordCredential("ada", "pw")))["reason"])
        assertEquals("cancelled", GoogleSignIn.fromError(GetCredentialCancellationException())["reason"])
    }

    @Test
    fun fullScreenIntentPermission() {
        ShadowFullScreenGrant.granted = false
        // The answer follows the shadow grant flag, which is read at the time of each call.
        assertEquals(false, module.call("canUseFullScreenIntent"))
        ShadowFullScreenGrant.granted = true
        assertEquals(true, module.call("canUseFullScreenIntent"))
        assertEquals(true, module.call("openFullScreenIntentSettings"))
        // Opening the settings starts the per-app full-screen intent page with this package's URI.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
        assertEquals("package:com.ralmedor.connect", settings.dataString)
    }

    @Test
    fun mainActivityHostsMainComponentAndBackMovesTaskBackOnOldAndroid() {
        assertTrue(app is MainApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
        assertEquals("main", wrapper.delegate.mainComponentName)

        // At SDK 30 the default back press leaves the activity running; after switching to 35, the
        // same press finishes it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        activity.invokeDefaultOnBackPressed()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertFalse(activity.isFinishing)
        activity.invokeDefaultOnBackPressed()
        assertTrue(activity.isFinishing)
    }
}
