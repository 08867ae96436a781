/* Stand-in for Expo's permissions interface (expo-modules-core), as this app calls it. */
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

fun interface Permissions {
  fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String)
}
