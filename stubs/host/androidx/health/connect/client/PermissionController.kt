// Stand-in for Health Connect's permission controller: the permissions the user granted the app,
// none until granted.
package androidx.health.connect.client

class PermissionController internal constructor() {
  private val granted = mutableSetOf<String>()

  fun getGrantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }

  /** Device side: the user grants the app these permissions in Health Connect's screen. */
  fun grant(permissions: Collection<String>) {
    synchronized(granted) { granted += permissions }
  }
}
