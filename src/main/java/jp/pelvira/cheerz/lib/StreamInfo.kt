/*
 * Gathers a field name, file name, content type and open input stream for one file, taken from a
 * scheme-less path, a resolver URI, or explicit values.
 */
package jp.pelvira.cheerz.lib

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class StreamInfo {
  val fileName: String
  val contentType: String
  val paramName: String
  lateinit var stream : InputStream

  constructor(name: String, resolver: ContentResolver, imageUri: Uri, defaultType: String) {
    // A URI with no scheme, or an empty one, is treated as a plain file path.
    if (imageUri.scheme == null || imageUri.scheme == "") {
      this.paramName = name
      this.fileName = imageUri.lastPathSegment!!
      // The type comes from the last dot-separated part, so photo.png gives image/png and a name
      // with no dot gives image/jpg.
      this.contentType = "image/" + fileName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        .let { if (it.size > 1) it[it.size - 1] else "jpg" }
      this.stream = FileInputStream(imageUri.path)
    } else {
      val cursor = resolver.query(imageUri, null, null, null, null)
      if (cursor != null) {
        cursor.moveToFirst()
        val fileNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
        // Uses the DATA column when the provider has it, and otherwise the last path segment with
        // ':' replaced by '_', so image:42 becomes image_42.
        this.fileName = if (fileNameIndex < 0) (imageUri.lastPathSegment!!).replace(':', '_')
            else cursor.getString(fileNameIndex)
        val mimeTypeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)
        // MIME_TYPE overrides defaultType when the column is present.
        this.contentType = if (mimeTypeIndex < 0) defaultType else cursor.getString(mimeTypeIndex)
        cursor.close()
      } else {
        this.contentType = defaultType
        this.fileName = (imageUri.lastPathSegment!!).replace(':', '_')
      }
      this.paramName = name

      val stream = resolver.openInputStream(imageUri)
      if (stream != null) {
        this.stream = stream
      }
    }
  }

  constructor(name: String, type: String, fileName: String, stream: InputStream) {
    this.paramName = name
    this.fileName = fileName
    this.contentType = type
    this.stream = stream
  }

  constructor(name: String, type: String, path: String) : this(
      name, type, File(path).name, FileInputStream(path))
}
