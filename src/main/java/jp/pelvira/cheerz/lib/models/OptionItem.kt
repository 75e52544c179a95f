/*
 * Stores a media item as a URL string plus a video flag. A File is stored as its file URI string.
 */
package jp.pelvira.cheerz.lib.models

import android.graphics.Bitmap
import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.IOException
import jp.pelvira.cheerz.lib.MediaUtil
import org.parceler.Parcel

@Parcel
class OptionItem(val url: String, val isVideo: Boolean) {

    /**
     * Empty instance that the parcel reader fills afterwards by field injection.
     */
    internal constructor() : this("", false)

    constructor(file: File, isVideo: Boolean) : this(Uri.fromFile(file).toString(), isVideo) {
    }

    @Throws(IOException::class)
    fun getThumbnail(resolver: ContentResolver): Bitmap? {
        return MediaUtil.getThumbnail(resolver, url)
    }
}
