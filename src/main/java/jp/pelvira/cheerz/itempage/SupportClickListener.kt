/*
 * A click here goes to the adapter's onSupport callback with the item, not to a method on the
 * activity.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class SupportClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		viewFactory.adapter.onSupport.invoke(item)
	}
}
