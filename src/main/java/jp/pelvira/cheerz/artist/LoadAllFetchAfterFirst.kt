/*
 * Fetches comments of the adapter's current thread, passing the given first comment and always
 * adapter.ASC, whatever adapter.order currently holds.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadAllFetchAfterFirst(private val adapter: CommunityThreadActivity.CommentAdapter, private val first: CommunityThread.Comment) : (Context) -> CommunityThread.CommentHolder {
    override fun invoke(context: Context): CommunityThread.CommentHolder {
        return Backend.sharedInstance(context).communityThreadCommentList(adapter.activity.thread.threadId, first, adapter.ASC)
    }
}
