/*
 * Stand-in for the media store's files behind android.content.ContentResolver. Robolectric's fake
 * media provider keeps the rows, but writing through openOutputStream on an inserted row fails in
 * this JVM (closing its file descriptor needs java.io opened to Robolectric). Here a media row's
 * output stream writes the row's own file (its _data path), so a published file stays where a run can
 * read it back. Other providers are left to Robolectric.
 */
package app.torsarix.device

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class ShadowMediaStoreFiles : ShadowContentResolver() {
  @RealObject private lateinit var resolver: ContentResolver

  @Implementation
  override fun openOutputStream(uri: Uri, mode: String): OutputStream? {
    if (uri.authority != MediaStore.AUTHORITY) return super.openOutputStream(uri, mode)
    val path = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
      ?.use { rows -> if (rows.moveToFirst()) rows.getString(0) else null }
      ?: throw FileNotFoundException("No media row $uri")
    val file = File(path)
    file.parentFile?.mkdirs()
    return FileOutputStream(file, mode.contains('a'))
  }
}
