/*
 * Stand-in for the device's media player behind android.media.MediaPlayer for local WAV files.
 * Robolectric's MediaPlayer plays a source only once told its duration; here the duration of a file
 * source is read from its WAV header (data bytes / byte rate), so the clip plays for that long on the
 * device clock and then completes.
 */
package app.torsarix.device

import android.media.MediaPlayer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class ShadowClipPlayer : ShadowMediaPlayer() {
  @Implementation
  override fun setDataSource(path: String) {
    wavDurationMs(File(path))?.let { addMediaInfo(DataSource.toDataSource(path), MediaInfo(it, 0)) }
    super.setDataSource(path)
  }

  /** Null unless the file starts with a RIFF/WAVE header whose "data" chunk follows the "fmt " chunk. */
  private fun wavDurationMs(file: File): Int? = runCatching {
    val header = ByteArray(44)
    RandomAccessFile(file, "r").use { it.readFully(header) }
    val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    if (String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE" || String(header, 36, 4) != "data") return null
    val byteRate = fields.getInt(28)
    if (byteRate <= 0) null else (fields.getInt(40).toLong() * 1_000 / byteRate).toInt()
  }.getOrNull()
}
