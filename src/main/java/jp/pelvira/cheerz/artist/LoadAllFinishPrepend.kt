/*
 * Parameterless callback whose only step is adapter.finished().
 */
package jp.pelvira.cheerz.artist

internal class LoadAllFinishPrepend(private val adapter: CommunityThreadActivity.CommentAdapter) : () -> Unit {
    override fun invoke() {
        adapter.finished()
    }
}
