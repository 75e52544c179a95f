/*
 * Click handler for a comment that acts only while the entry panel is visible. It fills the entry
 * text with an anchor formatted from the comment's id, focuses the field, moves the cursor to the
 * end and opens the keyboard.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ViewHolderEntryClickListener(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder, private val comment: CommunityThread.Comment): View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapter.activity.entryPanel.visibility == View.VISIBLE) {
            val anchor = holder.adapter.activity.getString(R.string.comment_anchor, comment.commentId)
            // This replaces any text already typed in the entry field.
            holder.adapter.activity.entryText.setText(anchor)
            with (holder.adapter.activity.entryText) {
                requestFocus()
                setSelection(anchor.length)
            }
            holder.adapter.activity.openKeyboard()
        }
    }
}
