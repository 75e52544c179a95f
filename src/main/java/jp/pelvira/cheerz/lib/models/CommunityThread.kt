/*
 * Plain data model of a community thread, with nested Poster, Comment and CommentHolder types.
 * Each is marked for Parceler so the matching wrapper classes can write it to a Parcel and rebuild
 * it.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
class CommunityThread(val threadId: Long,
                      val title: String,
                      val imageUrl: String,
                      val numComments: Int,
                      val supporterName: String,
                      val ownerImageUrl: String,
                      val updatedAt: Long) {
    @Parcel
    class Poster(
        val isArtist: Boolean,
        val name: String,
        val imageUrl: String) {
        private constructor() : this(false, "", "")
    }

    @Parcel
    class Comment(
        val threadId: Long,
        val parentId: Long,
        val commentId: Long,
        val comment: String,
        val poster: Poster,
        var replyCount: Int,
        var likeCount: Int,
        var isLiked: Boolean,
        val isMyComment: Boolean,
        val isDeletable: Boolean,
        val supporterNo: Long,
        val createAt: Long) {
        /**
         * The private no-argument constructors give the Parcel readers a blank instance, built
         * reflectively, whose fields are then overwritten one by one.
         */
        private constructor() : this(0, 0, 0, "", Poster(false, "", ""), 0, 0, false, false, false, 0, 0)

        /**
         * The count and the flag change together under the instance lock. Neither is clamped, so
         * from likeCount 1, two decLike calls leave -1.
         */
        @Synchronized
        fun incLike() {
            likeCount++
            isLiked = true
        }

        @Synchronized
        fun decLike() {
            likeCount--
            isLiked = false
        }

        @Synchronized
        fun incReply() {
            replyCount++
        }

        @Synchronized
        fun decReply() {
            replyCount--
        }
    }

    @Parcel
    class CommentHolder(val threadId: Long, val commentable: Boolean, val comments: MutableList<Comment>)
    {
        private constructor() : this(0, false, mutableListOf())
    }

    private constructor() : this(0, "", "", 0, "", "", 0)
}
