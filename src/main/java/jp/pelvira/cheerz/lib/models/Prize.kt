/*
 * Holds one prize entry in read-only properties and is marked for Parceler so it can travel in a
 * Parcel. The companion factories build either a video prize or another kind, and they derive the
 * unread flag from a read timestamp. getStatusAsString turns the status code into a localized
 * label.
 */
package jp.pelvira.cheerz.lib.models

import android.content.Context
import jp.pelvira.cheerz.lib.R
import org.parceler.Parcel

@Parcel
class Prize(
    val name: String,
    val posterName: String,
    val jumpUrl: String,
    val status: Int,
    val time: Long,
    val limitTime: Long,
    val isUnread: Boolean,
    val thumbnailUrl: String,
    val playUrl: String,
    val userName: String,
    val userMessage: String,
    val isVideo: Boolean
) {
    companion object {
        const val STATUS_WAIT = 1
        const val STATUS_READY = 4
        const val STATUS_CLOSED = 5

        fun createForOther(name: String, posterName: String, url: String, status: Int, time: Long, limitTime: Long, read: Long): Prize {
            // A prize is unread only when time is later than read: time 200 with read 150 gives
            // true, and equal values give false. The video-only fields are left as empty strings.
            return Prize(name, posterName, url, status, time, limitTime, time > read, "", "", "", "", false)
        }

        fun createForVideo(name: String, posterName: String, url: String,
                           thumbnailUrl: String, playUrl: String, userName: String, userMessage: String,
                           status: Int, time: Long, limitTime: Long, read: Long): Prize {
            return Prize(name, posterName, url, status, time, limitTime, time > read, thumbnailUrl, playUrl, userName, userMessage, true)
        }
    }

    fun getStatusAsString(context: Context): String {
        // Codes 2 and 3 have no named constant but still get labels. Any other code, such as 0,
        // yields an empty string.
        return when (status) {
            STATUS_WAIT -> context.getString(R.string.lib_prize_status_1)
            2 -> context.getString(R.string.lib_prize_status_2)
            3 -> context.getString(R.string.lib_prize_status_3)
            STATUS_READY -> context.getString(R.string.lib_prize_status_4)
            STATUS_CLOSED -> context.getString(R.string.lib_prize_status_5)
            else -> ""
        }
    }

    /**
     * The Parceler wrapper builds an empty Prize through this constructor, then sets each field by
     * name.
     */
    @Suppress("unused")
    private constructor() : this("", "", "", 0, 0, 0, false, "", "", "", "", false)
}
