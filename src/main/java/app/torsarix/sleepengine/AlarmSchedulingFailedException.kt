/*
 * Wraps the underlying failure as an Expo coded error when the wake alarm cannot be set.
 */
package app.torsarix.sleepengine

import expo.modules.kotlin.exception.CodedException

class AlarmSchedulingFailedException(
    cause: Throwable,
) : CodedException(
    "The wake alarm could not be scheduled.",
    cause,
)
