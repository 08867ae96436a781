/*
 * Tracks how much snore-candidate time was evaluated and how much of it fell while the energy
 * looked modulated. observe averages energy into 0.25 s bins kept in a 32-slot ring. Once 24 or
 * more bins exist, the spread across them sets a modulation flag. Each observe then adds its
 * candidateMs to the evaluated total, and also to the supported total while the flag holds.
 * payload rounds both totals.
 */
package app.torsarix.sleepengine

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Rounded aggregate of snore candidate time, and how much of it fell while
 * the acoustic energy showed breathing-like modulation.
 */
class SnoreEvidence {
  private val bins = DoubleArray(32)
  private var write = 0
  private var filled = 0
  private var seconds = 0.0
  private var energySum = 0.0
  private var weight = 0.0
  private var modulation = false
  private var evaluatedMs = 0.0
  private var supportedMs = 0.0

  fun reset() {
    clearWindow()
    evaluatedMs = 0.0
    supportedMs = 0.0
  }

  /**
   * This keeps the evaluated and supported totals, so 24 new bins must fill again before any time
   * counts.
   */
  fun clearWindow() {
    write = 0
    filled = 0
    seconds = 0.0
    energySum = 0.0
    weight = 0.0
    modulation = false
  }

  /**
   * Folds [energy] over [hopSeconds] into 0.25 s bins; once enough bins are
   * filled, [candidateMs] counts as evaluated and, if modulated, supported.
   */
  fun observe(
    energy: Double,
    hopSeconds: Double,
    candidateMs: Double,
  ) {
    if (
      !energy.isFinite() ||
      energy < 0 ||
      !hopSeconds.isFinite() ||
      hopSeconds <= 0
    ) return

    energySum += energy * hopSeconds
    weight += hopSeconds
    seconds += hopSeconds

    // Each bin holds the hop-weighted mean energy. With 0.1 s hops a bin closes on the third hop,
    // at about 0.3 s, and the excess time is dropped rather than carried over.
    if (seconds >= 0.25) {
      bins[write] = energySum / weight
      write = (write + 1) % bins.size
      filled = min(bins.size, filled + 1)
      seconds = 0.0
      energySum = 0.0
      weight = 0.0

      if (filled >= 24) {
        var total = 0.0
        for (index in 0 until filled) total += bins[index]
        val mean = total / filled
        var variance = 0.0
        for (index in 0 until filled) {
          val shifted = bins[index] - mean
          variance += shifted * shifted
        }
        // This is the standard deviation divided by the mean. Bins averaging 2.0 with a deviation
        // of 0.5 give 0.25, which lies within 0.18 to 1.5, so the energy counts as modulated.
        val coefficient = sqrt(variance / filled) / max(mean, 1.0e-6)
        modulation =
          coefficient >= 0.18 &&
          coefficient <= 1.5
      }
    }

    if (
      filled >= 24 &&
      candidateMs.isFinite() &&
      candidateMs > 0
    ) {
      evaluatedMs += candidateMs
      if (modulation) supportedMs += candidateMs
    }
  }

  fun payload(): Map<String, Double> = mapOf(
    "version" to 1.0,
    "evaluatedSnoreMs" to Math.rint(evaluatedMs),
    "supportedSnoreMs" to Math.rint(supportedMs),
  )
}
