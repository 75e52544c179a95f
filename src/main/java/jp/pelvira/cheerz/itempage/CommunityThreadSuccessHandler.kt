/*
 * Opens the community thread screen from the adapter's activity, with the thread that the
 * thread-panel tap loaded.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.artist.CommunityThreadActivity
import jp.pelvira.cheerz.lib.models.CommunityThread

internal class CommunityThreadSuccessHandler(val listener: ThreadPanelClickListener): Function1<CommunityThread?, Unit>
{
	override fun invoke(thread: CommunityThread?)
	{
		// A null thread opens nothing and shows no error.
		if (thread != null)
		{
			CommunityThreadActivity.start(listener.adapter.activity, thread)
		}
	}
}
