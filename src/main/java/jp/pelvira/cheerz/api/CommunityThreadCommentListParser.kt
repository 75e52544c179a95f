/*
 * Parses the comment list response, then passes the constructor's threadId to commentHolder to
 * build the returned CommentHolder.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.CommunityThread

internal class CommunityThreadCommentListParser(private val threadId: Long) : (String)-> CommunityThread.CommentHolder {
    override fun invoke(json: String) = ResponsesCommunity.CommunityThreadCommentList.fromJson(json).commentHolder(threadId)
}
