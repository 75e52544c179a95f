/*
 * Hands a tap on an item's live cover to the item activity's viewStreaming.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class LiveCoverClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// Delegates to the activity with the whole item; the view is unused.
		viewFactory.adapter.activity.viewStreaming(item)
	}
}
