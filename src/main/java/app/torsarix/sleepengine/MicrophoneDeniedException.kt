package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

/** Thrown when the RECORD_AUDIO runtime permission is denied. */
class MicrophoneDeniedException :
  CodedException("Microphone permission was denied. Torsarix needs the mic to listen for sleep sounds.")
