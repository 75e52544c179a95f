/*
 * Passes the fetched comments to adapter.loaded with null in place of a preceding comment.
 */
package jp.pelvira.cheerz.artist

import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllApplyInitial(private val adapter: CommunityThreadActivity.CommentAdapter) : (CommunityThread.CommentHolder) -> Unit {
    override fun invoke(it: CommunityThread.CommentHolder) {
        adapter.loaded(null, it.comments)
    }
}
