/*
 * Forwards a click on a comment's like control to the adapter, which toggles the like for that
 * comment.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ViewHolderLikeClickListener(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder, private val comment: CommunityThread.Comment): View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.toggleLike(comment)
    }
}
