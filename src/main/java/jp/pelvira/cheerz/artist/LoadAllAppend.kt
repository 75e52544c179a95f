/*
 * Takes a fetched page. If the page is non-empty, it appends the comments at the end and calls
 * postLoadAll. If the page is empty, it scrolls the list to its last row.
 */
package jp.pelvira.cheerz.artist

import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllAppend(private val adapter: CommunityThreadActivity.CommentAdapter) : (CommunityThread.CommentHolder) -> Unit {
    override fun invoke(it: CommunityThread.CommentHolder) {
        if (!it.comments.isEmpty()) {
            // -1 appends at the end
            adapter.insert(-1, it.comments)
            adapter.postLoadAll()
        } else {
            adapter.activity.listView.setSelection(adapter.items.size - 1)
        }
    }
}
