/*
 * On a tap, opens the artist page of the collaboration guest of a streaming item, from the
 * adapter's activity.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class CollabGuestClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// Throws on a null streaming, so attach this only to streaming items.
		ArtistPageActivity.start(viewFactory.adapter.activity, item.streaming!!.guestId)
	}
}
