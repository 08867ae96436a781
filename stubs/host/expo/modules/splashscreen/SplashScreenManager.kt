/*
 * Stand-in for Expo's splash screen: with no JavaScript bundle to wait for, the splash ends at once
 * and the activity takes the application's theme.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = activity.setTheme(activity.applicationInfo.theme)
}
