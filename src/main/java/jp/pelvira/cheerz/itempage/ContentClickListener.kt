/*
 * Opens one piece of an item's content in the activity's image or video viewer when its view is
 * clicked.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class ContentClickListener(val content: Item.Content, val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		// Other content types do nothing; video also passes the item's supporterLimited flag.
		when (content.type)
		{
			Item.Type.Image -> viewFactory.adapter.activity.displayImage(content.url)
			Item.Type.Video -> viewFactory.adapter.activity.displayVideo(content.url, item.supporterLimited)
			else -> {}
		}
	}
}
