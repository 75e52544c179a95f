/*
 * Fetches comments of the adapter's current thread, passing the given last comment and
 * adapter.order, using the Context the task supplies.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllFetchAfterLast(private val adapter: CommunityThreadActivity.CommentAdapter, private val last: CommunityThread.Comment) : (Context) -> CommunityThread.CommentHolder {
    override fun invoke(context: Context): CommunityThread.CommentHolder {
        return Backend.sharedInstance(context).communityThreadCommentList(adapter.activity.thread.threadId, last, adapter.order)
    }
}
