/*
 * Launches the app under Robolectric and checks what the main activity sets up: the three native
 * modules registered with the host and linked to the current activity, the resource ids, live
 * updates that depend on the lifecycle, removal of staged highlight files after destroy, and back
 * handling.
 */
package app.torsarix.mobile

import android.Manifest
import android.os.Looper
import app.torsarix.sleepengine.R as EngineR
import app.torsarix.testing.host
import app.torsarix.testing.invoke
import app.torsarix.testing.launchApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchCreatesTheModulesAndPassesThemTheLifecycle() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val activity = launchApp()
    // The module name doubles as the failure message, so a missing module is named.
    listOf("SleepEngine", "TorsarixPlayBilling", "TorsarixHealthData").forEach { assertTrue(it, host.module(it) != null) }
    assertEquals(true, host.constant("SleepEngine", "highlightsEnabled"))
    assertEquals(host.module("SleepEngine")!!.appContext.currentActivity, activity.get())
    // Resources keep the ids of the committed R classes.
    assertEquals("Torsarix", app.getString(R.string.app_name))
    assertEquals("Stop", app.getString(EngineR.string.torsarix_alarm_stop))

    // The engine sends live updates only while the activity is in the foreground.
    val updates = ArrayList<Any?>()
    host.addListener { _, _, body -> updates += body["status"] }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    host.invoke("SleepEngine", "startSession", null, null, null, false)
    // Pausing before the stop withholds the completed update, so only the recording one is seen.
    activity.pause()
    host.invoke("SleepEngine", "stopSession")
    assertEquals(listOf("recording"), updates)

    // An empty file named like a staged highlight video, which the cleanup after destroy is
    // expected to delete.
    val staged = File(app.cacheDir, "torsarix-highlight-1.mp4").apply { writeText("") }
    activity.stop().destroy()
    // The React context is gone by the time the posted cleanup runs.
    host.destroy()
    // Runs the posted main-looper work so the cleanup has happened before the check.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(staged.exists())
  }

  @Test
  fun backWithoutAJavaScriptHandlerFinishesOnNewerAndroid() {
    val activity = launchApp().get()
    // With no JavaScript handler registered, back ends the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
