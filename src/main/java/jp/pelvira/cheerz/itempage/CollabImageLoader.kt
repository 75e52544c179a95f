package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.models.Poster

private class CollabImageLoader(val viewFactory: ViewFactory): Function1<Poster, Unit>
{
	override fun invoke(it: Poster)
	{
		// Draws the poster's image into collabGuestImg through loadCircle.
		viewFactory.loadCircle(viewFactory.collabGuestImg, it.imageUrl)
	}
}
