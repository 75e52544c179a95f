/*
 * Fetches comments of the adapter's current thread, passing null instead of a comment together
 * with adapter.order.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllFetchInitial(private val adapter: CommunityThreadActivity.CommentAdapter) : (Context) -> CommunityThread.CommentHolder {
    override fun invoke(context: Context): CommunityThread.CommentHolder {
        return Backend.sharedInstance(context).communityThreadCommentList(adapter.activity.thread.threadId, null, adapter.order)
    }
}
