/*
 * Deletes one comment of the current thread through the backend, using ApiTask.Failed.Alert as the
 * failure mode and a loading step. Only after success does it remove the comment from the
 * activity's list and lower its parent's reply count.
 */
package jp.pelvira.cheerz.artist

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class CommentAdapterConfirmedDelete(private val adapter: CommunityThreadActivity.CommentAdapter, private val comment: CommunityThread.Comment): () -> Unit {

        override fun invoke() {
            ApiTask2(adapter.activity, ApiTask.Failed.Alert) { Backend.sharedInstance(it).communityThreadCommentDelete(adapter.activity.thread.threadId, comment.commentId) }
                .onSuccess {
                    adapter.activity.adapter.removeItem(comment)
                    // If no comment matches parentId, find gives null and no reply count changes.
                    val parent = adapter.find(comment.parentId)
                    parent?.decReply()
                }
                .withLoading()
                .execute()
        }
    }
