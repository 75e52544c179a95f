/*
 * Discards the response text and returns the threadId captured by the constructor.
 */
package jp.pelvira.cheerz.api

internal class CommunityThreadCommentLikesAddId(private val threadId: Long) : (String)-> Long {
    override fun invoke(it: String) = threadId
}
