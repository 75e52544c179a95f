/*
 * No-argument callback that simply calls adapter.finished().
 */
package jp.pelvira.cheerz.artist

internal class LoadItemsFinish(private val adapter: CommunityThreadActivity.CommentAdapter) : () -> Unit {
    override fun invoke() {
        adapter.finished()
    }
}
