/*
 * Ignores the response body and returns the thread id given at construction.
 */
package jp.pelvira.cheerz.api

internal class CommunityThreadCommentDeleteId(private val threadId: Long) : (String)->Long {
    override fun invoke(it: String) = threadId
}
