/*
 * Expo coded error signalling that a sleep session is already running.
 */
package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

class SessionAlreadyActiveException :
  CodedException("A sleep session is already running.")
