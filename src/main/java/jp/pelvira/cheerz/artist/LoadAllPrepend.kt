/*
 * Inserts a non-empty page at position 0 in reverse, so a page of ids 4, 5, 6 lands as 6, 5, 4,
 * then calls postLoadAll. An empty page scrolls to row 0 instead.
 */
package jp.pelvira.cheerz.artist

import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllPrepend(private val adapter: CommunityThreadActivity.CommentAdapter) : (CommunityThread.CommentHolder) -> Unit {
    override fun invoke(it: CommunityThread.CommentHolder) {
        if (!it.comments.isEmpty()) {
            adapter.insert(0, it.comments.reversed())
            adapter.postLoadAll()
        } else {
            adapter.activity.listView.setSelection(0)
        }
    }
}
