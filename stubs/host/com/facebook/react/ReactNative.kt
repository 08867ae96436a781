/*
 * Stand-ins for React Native's application shell (its engine runs on Android devices only): the
 * application hands out its ReactHost, and an activity's delegate passes its lifecycle to that host.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context

interface ReactHost {
  fun onHostCreate(activity: Activity)
  fun onHostResume(activity: Activity)
  fun onHostPause(activity: Activity)
  fun onHostDestroy(activity: Activity)
  fun destroy()
}

interface ReactApplication {
  val reactHost: ReactHost
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() = host.onHostCreate(activity)
  open fun onResume() = host.onHostResume(activity)
  open fun onPause() = host.onHostPause(activity)
  open fun onDestroy() = host.onHostDestroy(activity)

  /** There is no JavaScript back handler here, so back is never consumed. */
  open fun onBackPressed(): Boolean = false
}

object ReactNativeApplicationEntryPoint {
  /** The JavaScript engine's native libraries are what a device loads here; none exist on this host. */
  @JvmStatic fun loadReactNative(context: Context) = Unit
}
