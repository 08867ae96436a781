/*
 * Reports a soundscape start failure under the code SOUNDSCAPE_FAILED and keeps its cause.
 */
package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

class SoundscapeFailedException(cause: Throwable?) :
  CodedException(
    "SOUNDSCAPE_FAILED",
    "The white-noise mix could not start.",
    cause,
  )
