/*
 * Supplies the root view of one item page, inflated from view_item against the factory's
 * container.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class RootInitializer(val viewFactory: ViewFactory): Function0<View>
{
	override fun invoke(): View
	{
		// With attachToRoot false, the container only supplies layout params and the view stays
		// detached.
		return viewFactory.adapter.inflater.inflate(R.layout.view_item, viewFactory.container, false)
	}
}
