package jp.pelvira.cheerz.artist

/**
 * Runnable whose run() just calls loadAll on the adapter it holds.
 */
private class PostLoadAllRunnable(private val adapter: CommunityThreadActivity.CommentAdapter) : Runnable {
    override fun run() {
        adapter.loadAll()
    }
}
