/*
 * No-argument callback that only calls adapter.finished().
 */
package jp.pelvira.cheerz.artist

internal class LoadAllFinish(private val adapter: CommunityThreadActivity.CommentAdapter) : () -> Unit {
    override fun invoke() {
        adapter.finished()
    }
}
