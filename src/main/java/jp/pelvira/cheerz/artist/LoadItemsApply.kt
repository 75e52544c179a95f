/*
 * Shows the entry panel only when the holder is commentable, and hides it otherwise. It then hands
 * the comments to adapter.loaded along with the last comment this request was built with.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadItemsApply(private val adapter: CommunityThreadActivity.CommentAdapter, private val last: CommunityThread.Comment?) : (CommunityThread.CommentHolder) -> Unit {
    override fun invoke(it: CommunityThread.CommentHolder) {
        if (it.commentable) {
            adapter.activity.entryPanel.visibility = View.VISIBLE
        } else {
            adapter.activity.entryPanel.visibility = View.GONE
        }
        adapter.loaded(last, it.comments)
    }
}
