/*
 * Expo coded error signalling that no sleep session is running.
 */
package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

class NoActiveSessionException :
  CodedException("No sleep session is currently running.")
