// Stand-in for expo-modules-core's exceptions (see stubs/main/expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.exception

/**
 * Both errors are plain IllegalStateExceptions with no error code, unlike expo-modules-core, which
 * defines them as CodedExceptions.
 */
object Exceptions {
    class ReactContextLost : IllegalStateException("The react context has been lost")

    class MissingActivity : IllegalStateException("The current activity is no longer available")
}
