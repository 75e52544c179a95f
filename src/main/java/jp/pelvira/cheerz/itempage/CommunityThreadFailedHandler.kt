/*
 * Background request of the task in ThreadPanelClickListener: loads the community thread for the
 * listener's threadId and passes it on to CommunityThreadSuccessHandler.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class CommunityThreadFailedHandler(val listener: ThreadPanelClickListener): Function1<Context, jp.pelvira.cheerz.lib.models.CommunityThread?>
{
	override fun invoke(context: Context): CommunityThread?
	{
		// threadId is read from listener at call time, and the result may be null.
		return Backend.sharedInstance(context).communityThread(listener.threadId)
	}
}
