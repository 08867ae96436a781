/*
 * Stand-in for Expo's AppContext (expo-modules-core): the application context, the current
 * activity, and permissions answered from what the user has granted the app on this device.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus

class AppContext(reactContext: Context?) {
  /** Null once the host is torn down, as the React context then is. */
  @Volatile var reactContext: Context? = reactContext
    internal set
  @Volatile var currentActivity: Activity? = null

  val permissions: Permissions? = reactContext?.let { context ->
    Permissions { listener, permissions ->
      listener.onResult(permissions.associateWith { permission ->
        val granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      })
    }
  }
}
