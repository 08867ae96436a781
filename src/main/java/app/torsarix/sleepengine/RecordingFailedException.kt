/*
 * Expo coded error for a microphone that cannot start, carrying the cause.
 */
package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

class RecordingFailedException(cause: Throwable?) :
  CodedException("The microphone could not start recording.", cause)
