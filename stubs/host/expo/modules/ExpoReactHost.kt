/*
 * Stand-in for the React Native host that Expo builds (its JavaScript engine and native libraries
 * run on Android devices only). It does the host's part: creates the app's modules once with a live
 * AppContext, calls their functions by name with JavaScript-like arguments on the queue each asks
 * for, settles the call's promise, hands every sendEvent to the listeners, and passes the activity's
 * lifecycle to the modules.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.reflect.KType

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<Class<out Module>>): ReactHost =
    ExpoReactHost(context, packages)
}

/** One JavaScript call: settled once, by the module or by the host. */
class JsCall : Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var error: CodedException? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (settled) return
    this.value = if (value == Unit) null else value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) =
    reject(CodedException(code, message, cause))

  @Synchronized override fun reject(exception: CodedException) {
    if (settled) return
    error = exception
    settled = true
  }
}

class ExpoReactHost(context: Context, private val packages: List<Class<out Module>>) : ReactHost {
  val appContext = AppContext(context)
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>) -> Unit>()
  private val main = Handler(Looper.getMainLooper())
  private val background = Executors.newSingleThreadExecutor { Thread(it, "expo-modules-queue") }

  fun addListener(listener: (module: String, event: String, body: Map<String, Any?>) -> Unit) {
    listeners += listener
  }

  fun module(name: String): Module? = modules[name]?.first

  fun constant(module: String, name: String): Any? = modules[module]?.second?.constants?.get(name)?.invoke()

  fun call(module: String, function: String, vararg args: Any?): JsCall {
    val call = JsCall()
    val component = modules[module]?.second?.functions?.get(function)
    if (component == null) {
      call.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
      return call
    }
    val run = Runnable {
      try {
        val parameters = if (component.takesPromise) component.parameters.dropLast(1) else component.parameters
        require(args.size <= parameters.size) { "$function takes ${parameters.size} arguments" }
        val converted = parameters.mapIndexed { index, type -> convert(args.getOrNull(index), type) }
        val result = component.body(if (component.takesPromise) converted + call else converted)
        if (!component.takesPromise) call.resolve(result)
      } catch (error: Throwable) {
        call.reject(error as? CodedException ?: CodedException(error))
      }
    }
    if (component.queue == Queues.MAIN) main.post(run) else background.execute(run)
    return call
  }

  /** JavaScript numbers arrive as doubles, arrays as lists and objects as maps. */
  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_NULL_ARGUMENT", "A non-null argument of type $type was null", null)
    }
    return when (type.classifier) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
      Map::class -> (value as Map<*, *>).entries.associate { it.key.toString() to convert(it.value, type.arguments[1].type!!) }
      else -> value.also {
        check((type.classifier as kotlin.reflect.KClass<*>).isInstance(it)) { "Expected $type, got ${it.javaClass.simpleName}" }
      }
    }
  }

  private fun each(event: String) = modules.values.forEach { (_, definition) -> definition.listeners[event]?.invoke() }

  override fun onHostCreate(activity: Activity) {
    appContext.currentActivity = activity
    if (modules.isNotEmpty()) return
    for (type in packages) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      val definition = module.definition()
      module.eventSink = { event, body -> listeners.forEach { it(definition.name, event, body) } }
      modules[definition.name] = module to definition
    }
    each("create")
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    each("foreground")
  }

  override fun onHostPause(activity: Activity) = each("background")

  override fun onHostDestroy(activity: Activity) {
    each("activityDestroys")
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  /** Tears the host down: every module's OnDestroy runs, calls are no longer taken, and the React context is gone. */
  override fun destroy() {
    each("destroy")
    modules.clear()
    background.shutdown()
    appContext.reactContext = null
  }
}

/** Expo's wrapper passes every lifecycle call on to the React Native delegate it wraps. */
class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: com.facebook.react.ReactActivityDelegate
) : com.facebook.react.ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
  override fun onBackPressed() = delegate.onBackPressed()
}

/** No package of this app registers application lifecycle listeners, so there is no one to tell. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: android.app.Application) = Unit
  fun onConfigurationChanged(application: android.app.Application, newConfig: android.content.res.Configuration) = Unit
}
