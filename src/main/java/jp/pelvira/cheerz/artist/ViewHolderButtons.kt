/*
 * Returns the row's button layout view, found by id again on each call.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import jp.pelvira.cheerz.R

internal class ViewHolderButtons(private val holder: CommunityThreadActivity.CommentAdapter.ViewHolder): () -> View {

    override fun invoke(): View = holder.view.findViewById(R.id.button_layout)
}
