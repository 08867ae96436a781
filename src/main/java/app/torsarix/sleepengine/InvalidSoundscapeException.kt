package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

/**
 * Signals, with a fixed error code and no cause, that no part of the sound mix can be played.
 */
class InvalidSoundscapeException : CodedException(
    "SOUNDSCAPE_INVALID",
    "The white-noise mix has no playable part left.",
    null,
)
