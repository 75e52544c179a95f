/*
 * Produces a thumbnail bitmap for a video given as a URI string, choosing the thumbnail API by URI
 * scheme and Android version.
 */
package jp.pelvira.cheerz.lib

import android.content.ContentResolver
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Size
import java.io.IOException

object MediaUtil {
  @Throws(IOException::class)
  fun getThumbnail(resolver: ContentResolver, url: String): Bitmap? {
    val uri = Uri.parse(url)
    if (uri.scheme == "file") {
      // File URIs skip the resolver and are thumbnailed straight from their path.
      return ThumbnailUtils.createVideoThumbnail(uri.path ?: "", MediaStore.Images.Thumbnails.MINI_KIND)
    }
    var cursor: Cursor? = resolver.query(
    uri, arrayOf(MediaStore.Video.VideoColumns._ID), null, null, null) ?: return null
    // A missing cursor or an empty result yields null.
    if (!cursor!!.moveToFirst()) {
      cursor.close()
      return null
    }
    var id = cursor.getLong(0)
    cursor.close()

    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // Before Q, an _ID of 0 on KitKat or later falls back to the number inside the document ID.
      MediaStore.Video.Thumbnails.getThumbnail(resolver,
        if (id != 0L || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) id else idAtKitKat(uri),
        MediaStore.Images.Thumbnails.MINI_KIND, null)
    } else {
      // From Q on, the resolver is asked for a thumbnail sized around 640x480.
      resolver.loadThumbnail(uri, Size(640, 480), null)
    }
  }

  private fun idAtKitKat(uri: Uri): Long {
    // A document ID such as "video:123" gives 123, and a non-numeric part gives 0.
    val parts = DocumentsContract.getDocumentId(uri).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    return try {
      java.lang.Long.parseLong(parts[1])
    } catch (e: NumberFormatException) {
      e.printStackTrace()
      0
    }

  }
}
