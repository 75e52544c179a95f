/*
 * Background step that fetches, from the shared Backend, the poster details of a streaming item's
 * guest by guestId; its result is the Poster that CollabGuestLoaded takes.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Poster

class CollabGuestRequest(val item: Item): Function1<Context, Poster>
{
	override fun invoke(it: Context): Poster
	{
		// Throws if item.streaming is null, so use this only for streaming items.
		return Backend.sharedInstance(it).postersDetail(item.streaming!!.guestId)
	}
}
