/*
 * Ignores the response text and returns the threadId supplied at construction.
 */
package jp.pelvira.cheerz.api

internal class CommunityThreadCommentNoticeId(private val threadId: Long) : (String)-> Long {
    override fun invoke(it: String) = threadId
}
