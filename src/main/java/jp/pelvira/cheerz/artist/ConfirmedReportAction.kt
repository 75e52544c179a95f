/*
 * Sends the notice request for one comment in the adapter's current thread and shows a short toast
 * when it succeeds.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.widget.Toast
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class ConfirmedReportAction(private val adapter: CommunityThreadActivity.CommentAdapter, private val comment: CommunityThread.Comment) : () -> Unit {
    override fun invoke() {
        // The thread id is read inside the request lambda, so it comes from the activity's thread
        // at the moment the task runs.
        ApiTask2(adapter.activity, ApiTask.Failed.Alert, { context: Context -> Backend.sharedInstance(context).communityThreadCommentNotice(adapter.activity.thread.threadId, comment.commentId) })
            .onSuccess { Toast.makeText(adapter.activity, R.string.thread_comment_reported, Toast.LENGTH_SHORT).show() }
            .withLoading()
            .execute()
    }
}
