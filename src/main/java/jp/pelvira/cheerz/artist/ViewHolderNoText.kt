/*
 * Returns the row's no_text view, found by id again on each call.
 */
package jp.pelvira.cheerz.artist

import android.widget.TextView
import jp.pelvira.cheerz.R

internal class ViewHolderNoText(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder): () -> TextView {

    override fun invoke(): TextView = holder.view.findViewById(R.id.no_text)
}
