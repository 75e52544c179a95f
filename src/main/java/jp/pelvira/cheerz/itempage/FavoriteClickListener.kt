package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class FavoriteClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// Uses the activity's favorite flow, unlike LiveCoverFavoriteListener, which calls
		// postersFavoriteForce directly.
		viewFactory.adapter.activity.favorite(item)
	}
}
