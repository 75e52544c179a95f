/*
 * Links a supporter panel to the item it was built for; the item, not the tapped view, is what
 * onSupport receives.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

/**
 * Routes a support tap on a supporter panel to the adapter's onSupport callback.
 */
class SupporterClickListener(val panel: ViewFactory.SupporterPanel, val item: Item): View.OnClickListener
{
	override fun onClick(view: View)
	{
		panel.factory.adapter.onSupport.invoke(item)
	}
}
