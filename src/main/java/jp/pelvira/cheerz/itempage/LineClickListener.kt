/*
 * Sends a click to the activity's line action for the bound item, reaching the activity through
 * the view factory's adapter.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class LineClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		viewFactory.adapter.activity.line(item)
	}
}
