/*
 * Returns the row's comment text view, looked up by id anew on every call.
 */
package jp.pelvira.cheerz.artist

import android.widget.TextView
import jp.pelvira.cheerz.R

internal class ViewHolderCommentText(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder): () -> TextView {

    override fun invoke(): TextView = holder.view.findViewById(R.id.comment_text)
}
