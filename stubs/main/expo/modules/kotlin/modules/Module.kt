// Stand-in for expo-modules-core's module definition (see stubs/main/expo/modules/kotlin/AppContext.kt).
// It keeps each Function, AsyncFunction and OnActivityResult so that a caller can call a function
// by its JavaScript name with arguments, as the JS app does.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

/**
 * Keeps each function from the definition DSL in a map by name, and callers invoke them directly
 * with Kotlin values that are cast unchecked rather than converted from JavaScript as in
 * expo-modules-core.
 */
abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A Function, or an AsyncFunction whose lambda takes the Promise as its last argument or returns. */
class ModuleFunction(private val async: Boolean, private val arity: Int, private val body: (List<Any?>) -> Any?) {
    private var queue: Queues? = null

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }

    fun call(args: List<Any?>): Any? {
        if (!async) return body(args)
        val promise = Promise()
        val run = Runnable {
            try {
                // The Promise is appended only when fewer arguments than the arity arrive, whereas
                // Expo picks this from the lambda's last parameter type.
                if (args.size < arity) body(args + promise) else promise.resolve(body(args))
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
        if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post(run)
        } else {
            // With no queue set, the body runs at once on the caller's thread, unlike Expo, which
            // runs AsyncFunctions on its modules queue.
            run.run()
        }
        return promise
    }
}

class ModuleDefinitionData(
    val name: String,
    private val functions: Map<String, ModuleFunction>,
    private val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
) {
    /** A Function's value, or an AsyncFunction's [Promise]. */
    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name).call(args.toList())

    fun activityResult(activity: Activity, payload: OnActivityResultPayload) =
        onActivityResult.forEach { it(activity, payload) }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, ModuleFunction>()
    private val onActivityResult = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    private fun add(name: String, async: Boolean, arity: Int, body: (List<Any?>) -> Any?) =
        ModuleFunction(async, arity, body).also { functions[name] = it }

    fun Function(name: String, body: () -> Any?) = add(name, false, 0) { body() }

    fun <P0, R> Function(name: String, body: (P0) -> R) = add(name, false, 1) { body(it[0] as P0) }

    fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) =
        add(name, false, 2) { body(it[0] as P0, it[1] as P1) }

    fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) =
        add(name, false, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = add(name, true, 1) { body(it[0] as P0) }

    fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) =
        add(name, true, 2) { body(it[0] as P0, it[1] as P1) }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult += body
    }

    fun build() = ModuleDefinitionData(name, functions, onActivityResult)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
