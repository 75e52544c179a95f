/*
 * No-argument callback that does nothing but call adapter.finished().
 */
package jp.pelvira.cheerz.artist

internal class LoadAllFinishAppend(private val adapter: CommunityThreadActivity.CommentAdapter) : () -> Unit {
    override fun invoke() {
        adapter.finished()
    }
}
