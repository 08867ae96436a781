/*
 * Converts one Y, U, V sample triple into an opaque ARGB pixel using the chosen matrix's luma
 * weights. Limited-range input (luma 16–235, chroma 16–240) is stretched to full range. The
 * coefficients are computed once per instance, and argb rounds and clamps each channel to 0–255.
 */
package app.torsarix.sleepengine

import kotlin.math.roundToInt

internal class HighlightYuvColor(
  fullRange: Boolean,
  matrix: Matrix = Matrix.BT601,
) {
  internal enum class Matrix(
    val redLuma: Float,
    val blueLuma: Float,
  ) {
    BT601(0.299f, 0.114f),
    BT709(0.2126f, 0.0722f),
    BT2020(0.2627f, 0.0593f),
  }

  private val lumaOffset = if (fullRange) 0 else 16
  private val lumaScale = if (fullRange) 1f else 255f / 219f
  private val chromaScale = if (fullRange) 1f else 255f / 224f
  private val greenLuma = 1f - matrix.redLuma - matrix.blueLuma
  private val redV = 2f * (1f - matrix.redLuma) * chromaScale
  private val blueU = 2f * (1f - matrix.blueLuma) * chromaScale
  private val greenU =
    2f * matrix.blueLuma * (1f - matrix.blueLuma) / greenLuma * chromaScale
  private val greenV =
    2f * matrix.redLuma * (1f - matrix.redLuma) / greenLuma * chromaScale

  internal fun argb(
    y: Int,
    u: Int,
    v: Int,
  ): Int {
    // Example in limited range: y=16 and u=v=128 give luma 0, so the pixel is black (0xFF000000);
    // y=235 gives 219·255/219=255, so the pixel is white.
    val luma = (y - lumaOffset) * lumaScale
    val blueChroma = u - 128f
    val redChroma = v - 128f
    val red = (luma + redV * redChroma).roundToInt().coerceIn(0, 255)
    val green =
      (luma - greenU * blueChroma - greenV * redChroma).roundToInt().coerceIn(0, 255)
    val blue = (luma + blueU * blueChroma).roundToInt().coerceIn(0, 255)
    return (0xff shl 24) or (red shl 16) or (green shl 8) or blue
  }
}
