/*
 * Returns the row's comment layout view, looked up by id on each call.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.R

internal class ViewHolderLayout(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder): () -> View {

    override fun invoke(): View = holder.view.findViewById(R.id.comment_layout)

}
