/*
 * Parses community API bodies with Gson into private mirror classes and turns them into the app's
 * models when a property or method is read. Each response class has a fromJson factory for the
 * whole body. The JSON key "Result" lands in a private result field, and the converters build
 * CommunityThread, CommentHolder or CommentAdded from it on every call. A missing Result gives an
 * empty list, false or null, never an exception. Integer flags from the server become booleans by
 * testing for values above zero, and timestamps are multiplied by 1000.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.models.CommentAdded

class ResponsesCommunity {
    class CommunityThreadList : Responses.Response() {
        companion object {
            /**
             * Gson fills fields by their JSON names; any key the body omits keeps the default
             * written in the class.
             */
            fun fromJson(json: String): CommunityThreadList {
                return Gson().fromJson(json, CommunityThreadList::class.java)
            }
        }

        private class Thread {
            // スレッドID
            var community_thread_id: Long = 0
            // スレッドタイトル
            val title: String = ""
            // スレッド画像
            val image_url: String = ""
            // コメント数
            var num_comments = 0
            // スレッドオーナーの応援者名
            val supporter_name: String = ""
            // 何らかのフラグ
            var thread_edit_enable = 0
            var thread_delete_enable = 0
            // スレッドオーナーのプロフィール画像
            val owner_image_url: String = ""
            // スレッド更新日
            var updated_at: Long = 0
        }

        private class Result {
            var list: List<Thread>? = null
        }

        /**
         * Only the JSON key "Result" feeds this field; if that key is absent or null, result stays
         * null.
         */
        @SerializedName("Result")
        private var result: Result? = null

        /**
         * Rebuilt on every read, in server order; a missing Result or list gives an empty list.
         * updatedAt is updated_at times 1000, so 1600000000 becomes 1600000000000.
         */
        val communityThread: List<CommunityThread>
            get() {
                return result?.list?.map { th ->
                    CommunityThread(
                        threadId = th.community_thread_id,
                        title = th.title,
                        imageUrl = th.image_url,
                        numComments = th.num_comments,
                        supporterName = th.supporter_name,
                        ownerImageUrl = th.owner_image_url,
                        updatedAt = 1000 * th.updated_at
                    )
                } ?: arrayListOf()
            }
    }

    class CommunityThreadDetail : Responses.Response() {
        companion object {
            fun fromJson(json: String): CommunityThreadDetail {
                return Gson().fromJson(json, CommunityThreadDetail::class.java)
            }
        }

        /**
         * Same fields as a list entry, but here Result is the thread object itself rather than a
         * wrapper holding a list.
         */
        private class Result {
            // スレッドID
            var community_thread_id: Long = 0
            // スレッドタイトル
            val title: String = ""
            // スレッド画像
            val image_url: String = ""
            // コメント数
            var num_comments = 0
            // スレッドオーナーの応援者名
            val supporter_name: String = ""
            // 何らかのフラグ
            var thread_edit_enable = 0
            var thread_delete_enable = 0
            // スレッドオーナーのプロフィール画像
            val owner_image_url: String = ""
            // スレッド更新日
            var updated_at: Long = 0
        }

        @SerializedName("Result")
        private var result: Result? = null

        /**
         * Null when the body has no Result, so callers must handle a missing thread; otherwise
         * mapped field for field like a list entry, with updated_at multiplied by 1000.
         */
        val communityThread: CommunityThread?
            get() {
                return result?.let {
                    CommunityThread(
                        threadId = it.community_thread_id,
                        title = it.title,
                        imageUrl = it.image_url,
                        numComments = it.num_comments,
                        supporterName = it.supporter_name,
                        ownerImageUrl = it.owner_image_url,
                        updatedAt = 1000 * it.updated_at
                    )
                }
            }
    }

    class CommunityThreadCommentList : Responses.Response() {
        companion object {
            fun fromJson(json: String): CommunityThreadCommentList {
                return Gson().fromJson(json, CommunityThreadCommentList::class.java)
            }
        }

        /**
         * One comment as sent by the server; each integer flag is read as true only when greater
         * than zero, so 0 and negative values both mean false.
         */
        private class Comment {
            // スレッドID
            var community_thread_id: Long = 0
            // コメントID
            var community_thread_comment_no: Long = 0
            // 返信先のコメントID
            var parent_community_thread_comment_no: Long = 0
            // コメントの内容
            val comment: String = ""
            /**
             * Any nonzero value makes commentHolder drop this comment entirely.
             */
            var is_deleted = 0
            var is_comment_owner = 0
            // コメント投稿者がオーナーかどうか
            var is_poster_comment = 0
            // コメント投稿者名
            val comment_user_name: String = ""
            // コメント投稿者のプロフィール画像
            val profile_image_url: String = ""
            // 返信を含めたコメント数
            var num_replies = 0
            // "いいね！" の数
            var num_likes = 0
            // 現在のユーザーが "いいね！" しているかどうか
            var is_comment_likes = 0
            // 投稿日時
            var created_at: Long = 0
            // 削除可能かどうか
            var comment_delete_enable = 0
            // レイブ写真
            var image_id: Long = 0
            val image_url: String = ""
            // 応援者の識別ID
            var supporter_seq: Long = 0
        }

        private class Result {
            /**
             * Comments in server order; null when the key is absent.
             */
            var list: List<Comment>? = null
            // コメントの投稿ができるかどうか
            var comment_add_enable = 0
            // コメント数
            var num_comments = 0
        }

        @SerializedName("Result")
        private var result: Result? = null

        /**
         * threadId comes from the caller, not from the body, so pass the id the list was requested
         * for. Posting is allowed only when comment_add_enable is above zero, and a missing Result
         * gives false with an empty list. Deleted comments are removed by mapNotNull, so
         * is_deleted values of 0, 1, 0 leave two comments, kept in server order. The result is
         * converted to a mutable list.
         */
        fun commentHolder(threadId: Long) = CommunityThread.CommentHolder(
            threadId = threadId,
            commentable = (result?.comment_add_enable ?: 0) > 0,
            comments = result?.list?.mapNotNull { c ->
                    when (c.is_deleted) {
                        // createAt is created_at times 1000, on the same scale as the thread's
                        // updatedAt.
                        0 -> CommunityThread.Comment(
                            threadId = c.community_thread_id,
                            parentId = c.parent_community_thread_comment_no,
                            commentId = c.community_thread_comment_no,
                            comment = c.comment,
                            poster = CommunityThread.Poster(
                                isArtist = c.is_poster_comment > 0,
                                name = c.comment_user_name,
                                imageUrl = c.profile_image_url
                            ),
                            replyCount = c.num_replies,
                            likeCount = c.num_likes,
                            isLiked = c.is_comment_likes > 0,
                            isMyComment = c.is_comment_owner > 0,
                            isDeletable = c.comment_delete_enable > 0,
                            supporterNo = c.supporter_seq,
                            createAt = c.created_at * 1000
                        )
                        else -> null
                    }
            }?.toMutableList() ?: arrayListOf()
        )
    }

    class CommunityThreadCommentAdd : Responses.Response() {
        companion object {
            fun fromJson(json: String): CommunityThreadCommentAdd {
                return Gson().fromJson(json, CommunityThreadCommentAdd::class.java)
            }
        }

        private class Result {
            var community_thread_comment_no: Long = 0
            var parent_community_thread_comment_no: Long = 0
        }

        @SerializedName("Result")
        private var result: Result? = null

        /**
         * Null when the body has no Result; otherwise carries the new comment's number and its
         * parent number as the server returned them.
         */
        val added: CommentAdded?
            get() = result?.let {
                CommentAdded(
                    commentId = it.community_thread_comment_no,
                    parentId = it.parent_community_thread_comment_no
                )
            }
    }
}
