// Stand-in for expo-modules-core's queues (see stubs/main/expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.functions

enum class Queues { MAIN }
