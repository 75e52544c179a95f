/*
 * On click, favorites the given poster through FavoriteForceFetcher while showing a loading
 * indicator, then logs the tap through FavoriteTracker on success.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.lib.models.Poster

internal class PosterFavoriteClickListener(val activity: LiveStreamingActivity, val poster: Poster) : View.OnClickListener {
  override fun onClick(v: View?) {
    // Failures use Failed.Toast here, while the cheer meter's profile fetch uses Failed.None.
    ApiTask2(activity, ApiTask.Failed.Toast, FavoriteForceFetcher(this))
        .onSuccess(FavoriteTracker(this))
        .withLoading() // Loader
        .execute()
  }
}
