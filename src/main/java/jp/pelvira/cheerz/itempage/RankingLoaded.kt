/*
 * Success handler for a supporter ranking fetch: stores the new supporters on the streaming and
 * redraws the ranking into the given layout.
 */
package jp.pelvira.cheerz.itempage

import android.widget.LinearLayout
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

/**
 * itemId is only passed through to addRanking.
 */
class RankingLoaded(val factory: ViewFactory, val layout: LinearLayout, val streaming: Item.Streaming, val itemId: Long) : Function1<List<Supporter>, Unit>
{
	override fun invoke(it: List<Supporter>)
	{
		// An empty ranking leaves streaming and layout untouched.
		if (!it.isEmpty())
		{
			// Supporters are reset before addRanking receives the updated streaming.
			streaming.resetSupporters(it)
			factory.addRanking(layout, itemId, streaming)
		}
	}
}
