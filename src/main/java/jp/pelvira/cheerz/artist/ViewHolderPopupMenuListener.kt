/*
 * Handles a comment's popup menu. The delete item asks the adapter to confirm deletion, and the
 * report item asks it to confirm a report.
 */
package jp.pelvira.cheerz.artist

import android.view.MenuItem
import android.widget.PopupMenu
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ViewHolderPopupMenuListener(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder, private val comment: CommunityThread.Comment): PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> holder.adapter.confirmedDelete(comment)
            R.id.report -> holder.adapter.confirmedReport(comment)
        }
        // Every item, whether matched or not, is reported as handled.
        return true
    }
}
