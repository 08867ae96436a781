/*
 * The JavaScript side's part, for the example and the tests: launches the app in Robolectric and
 * waits for calls made through the host stand-in (expo.modules.ExpoReactHost) while the main
 * looper runs.
 */
package app.torsarix.testing

import android.os.Looper
import app.torsarix.mobile.MainActivity
import app.torsarix.sleepengine.SleepSessionController
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import expo.modules.JsCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun launchApp(): ActivityController<MainActivity> {
  // Each test is a new app process with a new Application, but Kotlin objects outlive it here: the
  // engine's controller keeps the first context it is given, so it is handed this run's.
  SleepSessionController::class.java.getDeclaredField("context").apply { isAccessible = true }
    .set(SleepSessionController, RuntimeEnvironment.getApplication())
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val host: ExpoReactHost
  get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost

fun JsCall.await(timeoutMs: Long = 60_000): JsCall {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!settled) {
    shadowOf(Looper.getMainLooper()).idle()
    if (!settled) Thread.sleep(2)
    check(System.currentTimeMillis() < deadline) { "The call did not settle" }
  }
  return this
}

fun ExpoReactHost.invoke(module: String, function: String, vararg args: Any?): Any? {
  val call = call(module, function, *args).await()
  call.error?.let { throw it }
  return call.value
}
