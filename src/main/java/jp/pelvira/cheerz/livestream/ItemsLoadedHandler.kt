/*
 * Handles the loaded item list but looks only at its first entry. It either calls doneProc, or
 * starts playback and reloads the profile to reset the remaining count.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.lib.models.Item

internal class ItemsLoadedHandler(val activity: LiveStreamingActivity) : Function1<List<Item>, Unit> {
  override fun invoke(items: List<Item>) {
    val item = if (items.isEmpty()) {
      null
    } else {
      items[0]
    }

    if (item == null) {
      activity.doneProc()
      return
    }

    // Only a stream that is standing by or live goes on; any other status, like an empty list,
    // ends in doneProc.
    if (item.status != Item.Status.StandByStreaming && item.status != Item.Status.LiveStreaming) {
      activity.doneProc()
      return
    }

    // The status is stored before playback so that later handlers, such as KeyboardShownHandler,
    // can check whether the stream is live.
    activity.itemStatus = item.status

    activity.playStreaming(false)

    ApiTask2(activity, ApiTask.Failed.Toast, MyProfileLoader)
        .onSuccess(ItemsRestCountResetter(this))
        .execute()
  }
}
