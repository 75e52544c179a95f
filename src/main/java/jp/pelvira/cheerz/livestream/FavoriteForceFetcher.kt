/*
 * Asks the backend to favorite the listener's poster and returns the resulting thanks message.
 * PosterFavoriteClickListener runs it as its API task.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.ThanksMessage

internal class FavoriteForceFetcher(private val listener: PosterFavoriteClickListener) : Function1<Context, ThanksMessage> {
  override fun invoke(context: Context): ThanksMessage {
    return Backend.sharedInstance(context).postersFavoriteForce(listener.poster.posterId)
  }
}
