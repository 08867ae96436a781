/*
 * Returns copy's result and runs release afterwards, even when copy throws.
 */
package app.torsarix.sleepengine

internal inline fun <T> copyHighlightFrame(copy: () -> T, release: () -> Unit): T =
  try {
    copy()
  } finally {
    release()
  }
