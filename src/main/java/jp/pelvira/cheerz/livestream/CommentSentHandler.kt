/*
 * Runs after a comment is posted: it closes the soft keyboard and, when the Twitter toggle is
 * selected, tweets the same comment text.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import android.view.inputmethod.InputMethodManager

internal class CommentSentHandler(private val comment: String, private val activity: LiveStreamingActivity) : Function1<Long, Unit> {
  override fun invoke(result: Long) {
    val focus = activity.currentFocus

    // With no focused view there is no window token to hide the keyboard from, so that step is
    // skipped.
    if (focus != null) {
      // キーボードを閉じる
      val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      inputManager.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    // Send to twitter
    if (activity.twitterButton.isSelected) {
      activity.tweetComment(comment)
    }
  }
}
