/*
 * Stand-in for Expo's module API (expo-modules-core), written from this app's modules: a module
 * builds its definition with ModuleDefinition { }, and the host (expo.modules.ExpoReactHost) calls
 * its functions by name, sends its events on and passes it the activity's lifecycle.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Modules fill a ModuleDefinitionBuilder through ModuleDefinition, and build() hands its maps to
 * ModuleDefinitionData; events go to an eventSink that drops them until it is replaced.
 */
abstract class Module {
  lateinit var appContext: AppContext
  internal var eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?>) = eventSink(name, body)

  abstract fun definition(): ModuleDefinitionData
}

/** A function as JavaScript calls it: parameter types, and the queue it runs on. */
class AsyncFunctionComponent(
  val name: String,
  val parameters: List<KType>,
  internal val body: (List<Any?>) -> Any?
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** A body whose last parameter is a Promise settles the call itself. */
  val takesPromise: Boolean get() = parameters.lastOrNull()?.classifier == Promise::class
}

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>,
  val listeners: Map<String, () -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = mutableMapOf<String, () -> Any?>()
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, AsyncFunctionComponent>()
  private val listeners = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Constant(name: String, body: () -> Any?) { constants[name] = body }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { listeners["create"] = body }
  fun OnDestroy(body: () -> Unit) { listeners["destroy"] = body }
  fun OnActivityEntersForeground(body: () -> Unit) { listeners["foreground"] = body }
  fun OnActivityEntersBackground(body: () -> Unit) { listeners["background"] = body }
  fun OnActivityDestroys(body: () -> Unit) { listeners["activityDestroys"] = body }

  fun function(name: String, parameters: List<KType>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(name, parameters, body).also { functions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = function(name, emptyList()) { body() }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    function(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    function(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> R
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R
  ) = function(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  fun build() = ModuleDefinitionData(name, constants, events, functions, listeners)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
