/*
 * Stand-in for Expo's coded exceptions (expo-modules-core), written from this app's calls. A
 * rejection carries a code; exceptions built from a message alone take theirs from the class name,
 * SessionAlreadyActiveException giving ERR_SESSION_ALREADY_ACTIVE.
 */
package expo.modules.kotlin.exception

open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?
) : Exception(message, cause) {
  constructor(message: String?) : this(null, message, null)
  constructor(message: String?, cause: Throwable?) : this(null, message, cause)
  constructor(cause: Throwable) : this(null, cause.message, cause)

  val code: String = code ?: javaClass.simpleName.removeSuffix("Exception")
    .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
    .let { if (it.isEmpty() || it == "CODED") "ERR_UNEXPECTED" else "ERR_$it" }
}

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost.")
  class MissingActivity : CodedException("The current activity is no longer available.")
  class PermissionsModuleNotFound : CodedException("The permissions module is not available.")
}
