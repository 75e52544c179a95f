/*
 * Fetches comments of the adapter's current thread, passing the given last comment (which may be
 * null) and adapter.order.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class LoadItemsFetch(private val adapter: CommunityThreadActivity.CommentAdapter, private val last: CommunityThread.Comment?) : (Context) -> CommunityThread.CommentHolder {
    override fun invoke(context: Context): CommunityThread.CommentHolder {
        return Backend.sharedInstance(context).communityThreadCommentList(adapter.activity.thread.threadId, last, adapter.order)
    }
}
