/*
 * Long press on a comment: a deletable comment opens the holder's popup menu, and any other
 * comment goes straight to the adapter's report confirmation.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ViewHolderLongClickListener(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder, private val comment: CommunityThread.Comment): View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            if (comment.isDeletable)
                holder.showPopupMenu(comment)
            else
                holder.adapter.confirmedReport(comment)
            // Returning true consumes the long press.
            return true
        }
}
