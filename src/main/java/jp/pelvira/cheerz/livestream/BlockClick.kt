/*
 * Toggles whether a comment's author is blocked and relabels the button to offer the opposite
 * action. It then saves the whole blocked-id set through a database write.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.models.LiveComment
import jp.pelvira.cheerz.utils.DatabaseHelper

internal class BlockClick(val activity: LiveStreamingActivity, val comment: LiveComment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!activity.commentList.blocked(comment.userId)) {
            activity.commentList.blockId(comment.userId)
            activity.blockButton.text = activity.getString(R.string.unblock_user_comment)
        } else {
            activity.commentList.unblockId(comment.userId)
            activity.blockButton.text = activity.getString(R.string.block_user_comment)
        }

        // This runs after the in-memory toggle, so the saved ids include this change.
        DatabaseHelper.sharedInstance().executeWrite(BlockClickWrite(this))
    }
}
