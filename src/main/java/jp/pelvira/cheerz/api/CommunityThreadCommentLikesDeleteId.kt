/*
 * Returns the constructor's threadId, whatever response text is passed in.
 */
package jp.pelvira.cheerz.api

internal class CommunityThreadCommentLikesDeleteId(private val threadId: Long) : (String)-> Long {
    override fun invoke(it: String) = threadId
}
