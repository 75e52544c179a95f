/*
 * Holds one label record whose eight values are fixed at construction. Factory helpers fill only
 * an id, a name and sometimes a category or suffix, leaving the rest at zero or empty. Labels are
 * ordered by timestamp alone.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
open class ItemLabel(
        val labelId: Long,
        val eventId: Long,
        val name: String,
        val endTime: Long,
        val eventUrl: String,
        val contentCategory: Long,
        val timestamp: Long,
        val tweetSuffix: String

) : Comparable<ItemLabel> {

    /**
     * No-arg constructor with zero and empty values; the parcel reader calls it by reflection and
     * then sets each field.
     */
    private constructor() : this(0, 0, "", 0, "",
            0, 0, "")

    /**
     * Bitwise mask test: a caller mask of 6 against a stored 2 gives 6 and 2 = 2, so true; against
     * a stored 1 it gives 0, so false.
     */
    fun isParticipated(contentCategory: Long) = contentCategory and this.contentCategory != 0L

    override fun compareTo(other: ItemLabel) = timestamp.compareTo(other.timestamp)

    companion object {
        fun minimal(labelId: Long, name: String) =
                ItemLabel(labelId, 0, name,
                        0, "", 1, 0, "")
        fun withTweetSuffix(labelId: Long, name: String, tweetSuffix: String) =
                ItemLabel(labelId, 0, name,
                        0, "", 1, 0, tweetSuffix)
        fun createForPost(labelId: Long, name: String, contentCategory: Long, tweetSuffix: String) =
                ItemLabel(labelId, 0, name,
                        0, "", contentCategory, 0, tweetSuffix)
        fun createForEvent(itemLabelId: Long, posterLabelId: Long, name: String) =
                ItemLabel(itemLabelId, posterLabelId, name,
                        0, "", 0, 0, "")
        fun createForPreview(labelId: Long, name: String) =
                ItemLabel(labelId, 0, name,
                        0, "", 0, 0, "")
    }
}
