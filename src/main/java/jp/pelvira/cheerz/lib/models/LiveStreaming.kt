/*
 * Holds the settings for a live stream's comment feature together with its Agora app id and token,
 * and gathers LiveComment entries through addComment. atStart and createForCasting both build
 * instances with zeroed user fields, an empty poster name and isFavorite false. Only
 * createForCasting sets timeLimit.
 */
package jp.pelvira.cheerz.lib.models

/*
 * ライブ配信のコメント機能を表現する
 */
class LiveStreaming(
    val commentUrl: String,
    val myCheerCount: Int,
    val myUserId: Long,
    val timeLimit: Long,
    val isFavorite: Boolean,
    val posterScreenName: String,
    val agora: AgoraInfo
) {
    class AgoraInfo(
        val appId: String = "",
        val appToken: String = ""
    )

    companion object {
        fun atStart(commentUrl: String, agora: AgoraInfo): LiveStreaming {
            return LiveStreaming(commentUrl, 0, 0, 0L, false, "", agora)
        }

        fun createForCasting(commentUrl: String, timeLimit: Long, agora: AgoraInfo): LiveStreaming {
            return LiveStreaming(commentUrl, 0, 0, timeLimit, false, "", agora)
        }
    }

    /**
     * A read-only view over a mutable list. addComment appends in call order and leaves muted at
     * its default of 0.
     */
    val comments: List<LiveComment> = mutableListOf()

    fun addComment(
        commentId: Long,
        itemId: Long,
        type: LiveComment.Type,
        comment: String,
        name: String = "",
        userId: Long = 0L,
        cheerCount: Int = 0,
        imageUrl: String = ""
    ) {
        if (comments is MutableList<LiveComment>) {
            comments.add(LiveComment(commentId, itemId, type, comment, name, userId, cheerCount, imageUrl))
        }
    }
}
