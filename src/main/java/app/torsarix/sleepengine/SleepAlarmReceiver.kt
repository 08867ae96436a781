/*
 * Handles alarm broadcasts: it first attaches the session controller, then stops or shows the
 * alarm depending on the intent action.
 */
package app.torsarix.sleepengine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SleepAlarmReceiver : BroadcastReceiver() {
  companion object {
    const val EXTRA_TRIGGER_AT = "triggerAt"
  }

  override fun onReceive(context: Context, intent: Intent) {
    SleepSessionController.attach(context)
    // Any action other than stop shows the alarm; if the trigger time is missing, it defaults to
    // 0.
    if (intent.action == SleepNotifications.ACTION_STOP_ALARM) SleepNotifications.stopAlarm(context)
    else SleepNotifications.showAlarm(context, intent.getLongExtra(EXTRA_TRIGGER_AT, 0L))
  }
}
