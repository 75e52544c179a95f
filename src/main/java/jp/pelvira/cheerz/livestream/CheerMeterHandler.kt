/*
 * Reloads the user's profile whenever the cheer meter view calls back, and resets the activity's
 * remaining count from it.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.views.CheerMeterView

internal class CheerMeterHandler(val activity: LiveStreamingActivity) : Function1<CheerMeterView, Unit> {
  override operator fun invoke(v: CheerMeterView) {
    // Each invocation starts its own fetch, and the reset runs only through the success callback.
    ApiTask2(activity, ApiTask.Failed.None, MyProfileFetcher)
        .onSuccess(CheerMeterRestCountResetter(this))
        .execute()
  }
}
