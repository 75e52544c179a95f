/*
 * Holds one content category: id, name, hashtag, a start and end time, and four flags. The
 * companion can build a full category, a label with an empty hashtag and every flag false, or an
 * all-zero empty value. Parceler serializes it field by field.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
data class ContentCategory(
        val id: Long,
        val name: String,
        val hashtag: String,
        val startTime: Long,
        val endTime: Long,
        val isSearchable: Boolean,
        val isAtSummary: Boolean,
        val isShowDailyMonthly: Boolean,
        val isPostableMovies: Boolean
) {

    // Called by Parceler through reflection before the fields are set
    private constructor() : this(0L, "", "", 0L, 0L, false, false, false, false)

    companion object {
        fun create(id: Long, name: String, hashtag: String, startTime: Long,
                   endTime: Long, isSearchable: Boolean, isAtSummary: Boolean = false,
                   isShowDailyMonthly: Boolean = false, isPostableMovies: Boolean = false): ContentCategory =
                ContentCategory(id, name, hashtag, startTime, endTime,
                        isSearchable, isAtSummary, isShowDailyMonthly, isPostableMovies)

        // The label id becomes the category id. The result differs from createEmpty only in id,
        // name and the time range.
        fun createAsLabel(labelId: Long, name: String,
                          startAt: Long, endAt: Long): ContentCategory =
                ContentCategory(labelId, name, "", startAt, endAt, false, false, false, false)

        fun createEmpty(): ContentCategory = ContentCategory(0, "", "", 0, 0, false, false, false, false)
    }

}
