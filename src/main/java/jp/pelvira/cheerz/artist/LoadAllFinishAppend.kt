package jp.pelvira.cheerz.artist

private class LoadAllFinishAppend(private val adapter: CommunityThreadActivity.CommentAdapter) : () -> Unit {
    override fun invoke() {
        adapter.finished()
    }
}
