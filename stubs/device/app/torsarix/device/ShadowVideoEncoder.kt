/*
 * Stand-in for the device's hardware encoders behind android.media.MediaCodec (Robolectric does not
 * simulate MediaCodec.getInputImage, and its default codec has 512-byte buffers). Every codec made
 * here can pick a "video/avc" encoder whose input buffers hold one YUV 4:2:0 frame of up to 720 x 1280
 * pixels, offered as a three-plane input image over that buffer, and an "audio/mp4a-latm" encoder
 * taking 2048-byte PCM chunks. Both compress each input buffer with Deflate into one output packet.
 */
package app.torsarix.device

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.util.zip.Deflater
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowVideoEncoder : ShadowMediaCodec() {
  @Implementation
  override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME_BYTES, packetBytes(FRAME_BYTES), Deflating))
    addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(PCM_BYTES, packetBytes(PCM_BYTES), Deflating))
    super.__constructor__(name, nameIsType, encoder)
  }

  /** Y, U and V planes laid one after another (I420) in the input buffer [index]. */
  @Implementation
  protected fun getInputImage(index: Int): Image? {
    val format = getInputFormat() ?: return null
    val width = format.getInteger(MediaFormat.KEY_WIDTH)
    val height = format.getInteger(MediaFormat.KEY_HEIGHT)
    val buffer = getBuffer(true, index) ?: return null
    val luma = width * height
    if (luma + luma / 2 > buffer.capacity()) return null
    val planes = arrayOf(
      plane(buffer, 0, luma, width),
      plane(buffer, luma, luma / 4, width / 2),
      plane(buffer, luma + luma / 4, luma / 4, width / 2),
    )
    return object : Image() {
      override fun getFormat() = ImageFormat.YUV_420_888
      override fun getWidth() = width
      override fun getHeight() = height
      override fun getTimestamp() = 0L
      override fun getTransform() = 0
      override fun getScalingMode() = 0
      override fun getPlanes() = planes
      override fun close() = Unit
    }
  }

  private fun plane(buffer: ByteBuffer, start: Int, size: Int, rowStride: Int): Image.Plane {
    val bytes = buffer.duplicate().apply { clear(); position(start); limit(start + size) }.slice()
    return object : Image.Plane() {
      override fun getRowStride() = rowStride
      override fun getPixelStride() = 1
      override fun getBuffer() = bytes
    }
  }

  /** Compresses the queued bytes into the output buffer. */
  private object Deflating : ShadowMediaCodec.CodecConfig.Codec {
    override fun process(input: ByteBuffer, output: ByteBuffer) {
      if (!input.hasRemaining()) return
      val deflater = Deflater(Deflater.BEST_SPEED)
      try {
        deflater.setInput(input)
        deflater.finish()
        while (!deflater.finished()) check(deflater.deflate(output) > 0 || output.hasRemaining())
      } finally {
        deflater.end()
      }
    }
  }

  private companion object {
    const val FRAME_BYTES = 720 * 1280 * 3 / 2
    const val PCM_BYTES = 2048
    /** Room for Deflate's worst case on incompressible input. */
    fun packetBytes(input: Int) = input + input / 100 + 64
  }
}
