/*
 * Background call that fetches the comment holder for one community thread from the shared
 * Backend.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

class ThreadCommentRequest(val threadId: Long): Function1<Context, CommunityThread.CommentHolder>
{
	override fun invoke(context: Context): CommunityThread.CommentHolder
	{
		// Passes null for both nullable arguments, so only threadId selects the comments.
		return Backend.sharedInstance(context).communityThreadCommentList(threadId, null, null)
	}
}
