/*
 * On a tap on the live cover, favourites the item's poster, with a loading indicator while it runs
 * and an alert if it fails.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import jp.pelvira.cheerz.CheerzApp
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class LiveCoverFavoriteListener(val viewFactory: ViewFactory, val item: Item): View.OnClickListener
{
	override fun onClick(v: View?)
	{
		ApiTask2(viewFactory.adapter.activity, ApiTask.Failed.Alert) {
			// The poster id is read at tap time from the item this listener holds.
			Backend.sharedInstance(it).postersFavoriteForce(item.poster.posterId)
		}.onSuccess { msg ->
			if (msg.isNotEmpty())
			{
				// The popup shows only for a non-empty message, but the favorite is recorded
				// either way.
				viewFactory.adapter.activity.supportFragmentManager?.let { ThanksMessageFragment.showPopup(it, msg) }
			}
			// The flag is set before update so the redraw shows the favorited state.
			item.poster.isFavorite = true
			viewFactory.update(item)
			// Set only on success, so a failed request leaves the feed as it was.
			CheerzApp.reload = true
		}.withLoading().execute()
	}
}
