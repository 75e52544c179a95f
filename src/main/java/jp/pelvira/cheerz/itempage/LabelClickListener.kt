/*
 * Routes a tap on an item's label to the event or the feed that the label names.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.feed.FeedActivity
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class LabelClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// With no live MainActivity instance or no item label, the tap does nothing.
		val activity = MainActivity.getInstance() ?: return
		val label = item.itemLabel ?: return
		// A non-zero eventId takes priority over labelId.
		if (label.eventId != 0L)
		{
			// An event opens its own EventActivity on top of the item screen.
			EventActivity.start(viewFactory.adapter.activity, label.eventId)
		}
		else if (!activity.moveToItemLabelFeed(label.labelId))
		{
			// This branch runs when moveToItemLabelFeed returns false.
			FeedActivity.start(activity, false, label.labelId)
		}
		else
		{
			// Reached when moveToItemLabelFeed returns true; the label id is handed to
			// restartOnItemLabelFeed together with the item screen's activity.
			MainActivity.restartOnItemLabelFeed(viewFactory.adapter.activity, label.labelId)
		}
	}
}
