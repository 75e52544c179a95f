/*
 * Sends a likes-delete call when the comment is liked and a likes-add call otherwise, using the
 * current thread id and this comment's id. ToggleLikeApplied reads isLiked again, so both must see
 * the same state to take matching branches.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ToggleLikeRequest(private val adapter: CommunityThreadActivity.CommentAdapter, private val comment: CommunityThread.Comment) : (Context) -> Long {
    override fun invoke(context: Context): Long {
        return if (comment.isLiked) {
            Backend.sharedInstance(context).communityThreadCommentLikesDelete(adapter.activity.thread.threadId, comment.commentId)
        } else {
            Backend.sharedInstance(context).communityThreadCommentLikesAdd(adapter.activity.thread.threadId, comment.commentId)
        }
    }
}
