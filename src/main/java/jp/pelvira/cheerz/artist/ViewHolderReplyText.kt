/*
 * Returns the row's reply text view, looked up by id anew on every call.
 */
package jp.pelvira.cheerz.artist

import android.widget.TextView
import jp.pelvira.cheerz.R

internal class ViewHolderReplyText(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder): () -> TextView {

    override fun invoke(): TextView = holder.view.findViewById(R.id.reply_text)
}
