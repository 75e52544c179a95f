/*
 * Updates the comment locally, calling decLike if it is liked and incLike otherwise. It then calls
 * notifyDataSetChanged so the list redraws.
 */
package jp.pelvira.cheerz.artist

import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ToggleLikeApplied(private val adapter: CommunityThreadActivity.CommentAdapter, private val comment: CommunityThread.Comment) : (Long) -> Unit {
    override fun invoke(result: Long) {
        if (comment.isLiked) {
            comment.decLike()
        } else {
            comment.incLike()
        }
        adapter.notifyDataSetChanged()
    }
}
