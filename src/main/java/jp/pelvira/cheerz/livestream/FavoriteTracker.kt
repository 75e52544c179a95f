/*
 * Success step after a favorite: it logs a tap analytics event keyed by the poster ID of the
 * activity's item.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.models.ThanksMessage
import jp.pelvira.cheerz.utils.TrackUtil

internal class FavoriteTracker(private val listener: PosterFavoriteClickListener) : Function1<ThanksMessage, Unit> {
  override fun invoke(result: ThanksMessage) {
    TrackUtil(listener.activity).event("ちあストプロフィール", "お気に入り登録", "タップ", listener.activity.item.poster.posterId)
  }
}
