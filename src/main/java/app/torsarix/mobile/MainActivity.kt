/*
 * Hosts the React Native root component "main" in an Android activity. It registers the Expo
 * splash screen before the activity is created. It also wraps a default delegate in Expo's
 * delegate wrapper, with Fabric turned on or off by the new-architecture flag.
 */
package app.torsarix.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenManager.registerOnActivity(this)
        // Passing null drops any saved state, so a recreated activity starts fresh instead of
        // restoring earlier views.
        super.onCreate(null)
    }

    override fun getMainComponentName(): String = "main"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled,
            ) {},
        )

    override fun invokeDefaultOnBackPressed() {
        // On API 30 and below, back moves the task to the background instead of finishing it; the
        // default handling runs only if that move fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
            return
        }
        super.invokeDefaultOnBackPressed()
    }
}
