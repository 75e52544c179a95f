/*
 * Takes the Poster that CollabGuestRequest returns and shows its image in the guest icon view.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class CollabGuestLoaded(val viewFactory: ViewFactory): Function1<Poster, Unit>
{
	override fun invoke(it: Poster)
	{
		// Draws the poster's image into collabGuestImg through loadCircle.
		viewFactory.loadCircle(viewFactory.collabGuestImg, it.imageUrl)
	}
}
