package app.torsarix.sleepengine

/**
 * One classifier result for a window of frames; [top] is the leading label,
 * if any.
 */
class SoundWindow(
  val startFrame: Long,
  val frames: Long,
  val confidences: Map<String, Double>,
  val top: String?,
)
