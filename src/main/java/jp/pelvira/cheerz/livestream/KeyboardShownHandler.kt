/*
 * Reacts to soft keyboard visibility changes on the streaming screen. It swaps the cheer controls
 * for the Twitter bar, raises or lowers the video mask, moves the unmask button and rescrolls the
 * comments. Showing the keyboard may also register a Twitter ID, and every change ends with
 * checkEffects.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item

internal class KeyboardShownHandler(val activity: LiveStreamingActivity) : Function1<Boolean, Unit> {
  override operator fun invoke(shown: Boolean) {
    activity.keyboardShown = shown

    if (shown) {
      activity.cheerLayout.visibility = View.GONE
      activity.twitterBase.visibility = View.VISIBLE

      LiveVideoActivity.current?.highMask()
    } else {
      if (activity.itemStatus == Item.Status.LiveStreaming) {
        // The cheer controls come back only for a live stream, and they follow the mask's
        // visibility when a LiveVideoActivity exists.
        activity.cheerLayout.visibility = LiveVideoActivity.current?.maskVisibility ?: View.VISIBLE
      }
      activity.twitterBase.visibility = View.GONE

      LiveVideoActivity.current?.lowMask()
    }

    // Top padding of the unmask button in dp: 20 while the keyboard is shown, 160 otherwise
    val paddingDp = if (shown) {
      20f
    } else {
      160f
    }
    val metrics = activity.resources.displayMetrics
    // Converts dp to pixels: at density 2.0, 20dp gives 40px and 160dp gives 320px.
    val padding = (paddingDp * metrics.density).toInt()

    activity.unmaskButton.setPadding(
        activity.unmaskButton.paddingLeft,
        padding,
        activity.unmaskButton.paddingRight,
        activity.unmaskButton.paddingBottom)

    // The scroll is posted rather than run now, so it happens on a later pass of the UI thread,
    // after these visibility changes.
    activity.commentList.post(ScrollCommentsRunnable(this))

    // Registration is skipped when the stored ignore record holds this item's ID.
    if (shown && LiveStreamingActivity.IgnoreTwitterId(activity).itemId != activity.item.itemId) {
      val profile = Backend.sharedInstance(activity).user

      activity.registerTwitterId(profile)
    }

    activity.checkEffects()
  }
}
