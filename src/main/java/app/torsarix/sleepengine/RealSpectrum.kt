/*
 * Turns one real frame into a power spectrum. The window, twiddle tables and bit-reversal map are
 * computed once per size, and each call reuses re and im, so results from different calls never
 * mix. size must be a power of two.
 */
package app.torsarix.sleepengine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Power magnitudes of an in-place iterative radix-2 FFT over `size` samples.
 */
class RealSpectrum(private val size: Int) {
  /**
   * Hann window: 0 at index 0 and 1 at size/2.
   */
  private val window = FloatArray(size) { index ->
    (0.5 * (1 - cos(2 * PI * index / size))).toFloat()
  }
  private val cosTable = DoubleArray(size / 2) { cos(2 * PI * it / size) }
  private val sinTable = DoubleArray(size / 2) { sin(2 * PI * it / size) }
  /**
   * For size 8, bits is 3 and index 1 (001) maps to 4 (100).
   */
  private val bitReverse: IntArray = run {
    val bits = Integer.numberOfTrailingZeros(size)
    IntArray(size) { Integer.reverse(it) ushr (32 - bits) }
  }

  /**
   * Scratch buffers that each call overwrites.
   */
  private val re = DoubleArray(size)
  private val im = DoubleArray(size)

  /** Power of the first size/2 bins of the Hann-windowed frame; bin 0 also adds the Nyquist term. */
  fun magnitudes(frame: FloatArray): FloatArray {
    // frame must hold at least size samples.
    for (i in 0 until size) {
      val target = bitReverse[i]
      re[target] = (frame[i] * window[i]).toDouble()
      im[target] = 0.0
    }

    var span = 2
    while (span <= size) {
      val half = span / 2
      // step selects the twiddle angle 2πk/span from the size-long tables: for size 8 and span 4,
      // step is 2 and k=1 reads index 2, which is π/2.
      val step = size / span

      var offset = 0
      while (offset < size) {
        for (k in 0 until half) {
          val real = cosTable[k * step]
          val imaginary = -sinTable[k * step]
          val even = offset + k
          val odd = even + half

          val tempReal = re[odd] * real - im[odd] * imaginary
          val tempImaginary = re[odd] * imaginary + im[odd] * real
          re[odd] = re[even] - tempReal
          im[odd] = im[even] - tempImaginary
          re[even] += tempReal
          im[even] += tempImaginary
        }
        offset += span
      }
      span *= 2
    }

    val half = size / 2
    return FloatArray(half) { index ->
      if (index == 0) {
        (re[0] * re[0] + re[half] * re[half]).toFloat()
      } else {
        (re[index] * re[index] + im[index] * im[index]).toFloat()
      }
    }
  }
}
