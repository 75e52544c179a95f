/*
 * Opens the item's cover image in the activity's image viewer on click, the same path that Image
 * content takes.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class CoverImageClickListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		viewFactory.adapter.activity.displayImage(item.coverImageUrl)
	}
}
