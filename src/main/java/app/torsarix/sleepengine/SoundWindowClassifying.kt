/*
 * Takes blocks of samples at a frame position and returns classified SoundWindow lists.
 */
package app.torsarix.sleepengine

interface SoundWindowClassifying {
  fun analyze(samples: FloatArray, count: Int, framePosition: Long): List<SoundWindow>

  fun finish(): List<SoundWindow>

  val failure: String?

  fun close() {}
}
