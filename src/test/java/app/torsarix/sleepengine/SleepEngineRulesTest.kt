/*
 * Checks SleepEngine helpers that need no running session: ISO-8601 formatting and parsing,
 * JSON-to-map conversion, choosing the process exit that ended a recording, naming the power
 * setting, the alarm receiver's notification and its stop action, and the single-thread work
 * queue. It runs on a plain Application, so the app's own startup does not run and the alarm test
 * attaches the controller itself.
 */
package app.torsarix.sleepengine

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SleepEngineRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun datesAreWrittenAsJavaScriptWritesThemAndUnreadableTextIsNull() {
        assertEquals("2024-03-09T22:05:07.045Z", iso8601(1_710_021_907_045L))
        assertEquals(1_710_021_907_045L, parseISO("2024-03-09T22:05:07.045Z"))
        // The offset is applied: 23:05 at +01:00 is 22:05 UTC, and the missing fraction gives
        // whole seconds.
        assertEquals(1_710_021_907_000L, parseISO("2024-03-09T23:05:07+01:00"))
        assertNull(parseISO("not a date"))
        assertNull(parseISO(""))
    }

    @Test
    fun jsonBecomesNestedMapsAndListsWithNullsKept() {
        // JSON nulls come back as Kotlin null, both at the top level and deep inside.
        val json = JSONObject("""{"a":1,"b":{"c":[2,"x",null,{"d":null}]},"e":null}""")
        assertEquals(
            mapOf("a" to 1, "b" to mapOf("c" to listOf(2, "x", null, mapOf("d" to null))), "e" to null),
            jsonToMap(json)
        )
    }

    @Test
    fun theExitThatEndedTheRecordingIsTheEarliestAtOrAfterTheStart() {
        // Arguments are timestamp, reason, status and importance, in the order the diagnostics map
        // below shows.
        val before = SleepProcessExit(900, 10, 0, 400)
        val atStart = SleepProcessExit(1_000, 6, 9, 125)
        val later = SleepProcessExit(5_000, 2, 0, 100)
        // List order doesn't matter: the earliest exit at or after 1,000 wins, and 1,000 itself
        // counts.
        assertEquals(atStart, SleepProcessExit.first(listOf(later, before, atStart), 1_000))
        assertNull(SleepProcessExit.first(listOf(before), 1_000))
        assertEquals(
            mapOf<String, Any>("exitTimestamp" to 1_000L, "exitReason" to 6, "exitStatus" to 9, "exitImportance" to 125),
            atStart.diagnostics()
        )
    }

    @Test
    fun thePowerSettingInForceIsRestrictedThenUnrestrictedThenOptimized() {
        // restricted wins even when battery optimizations are ignored.
        assertEquals("restricted", SleepProcessExit.powerName(ignoring = true, restricted = true))
        assertEquals("unrestricted", SleepProcessExit.powerName(ignoring = true, restricted = false))
        assertEquals("optimized", SleepProcessExit.powerName(ignoring = false, restricted = false))
    }

    @Test
    fun theAlarmShowsWithStopAndStopReachingTheReceiverDismissesIt() {
        // The plain Application launches nothing, so the controller is attached by hand.
        SleepSessionController.attach(context)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        SleepAlarmReceiver().onReceive(
            context,
            Intent(context, SleepAlarmReceiver::class.java).putExtra(SleepAlarmReceiver.EXTRA_TRIGGER_AT, 1_000L)
        )
        val alarm = notifications.allNotifications.single()
        assertEquals("Time to wake up", shadowOf(alarm).contentText)
        val stop = alarm.actions.single()
        assertEquals("Stop", stop.title)
        val stopIntent = shadowOf(stop.actionIntent).savedIntent
        assertEquals(SleepAlarmReceiver::class.java.name, stopIntent.component?.className)
        assertEquals(SleepNotifications.ACTION_STOP_ALARM, stopIntent.action)

        // Sending the stop intent delivers it to the receiver; idling the main looper lets the
        // dismissal run.
        stop.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun workRunsInOrderOnOneThreadAndHandsBackEachResult() {
        val work = SleepSessionWork()
        val done = CountDownLatch(3)
        val results = mutableListOf<Result<Int>>()
        val threads = mutableSetOf<Thread>()
        val record: (Result<Int>) -> Unit = { synchronized(results) { results += it; threads += Thread.currentThread() }; done.countDown() }
        // The first job sleeps 50 ms, so if jobs ran in parallel the third would likely finish
        // first.
        work.submit({ Thread.sleep(50); 1 }, record)
        // A thrown error reaches the callback as a failed Result, and the next job still runs.
        work.submit({ error("failed") }, record)
        work.submit({ 3 }, record)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(1, null, 3), results.map { it.getOrNull() })
        assertEquals("failed", results[1].exceptionOrNull()?.message)
        // All three callbacks ran on one worker thread, and that thread is not the test's own.
        assertEquals(1, threads.size)
        assertTrue(Thread.currentThread() !in threads)
    }
}
