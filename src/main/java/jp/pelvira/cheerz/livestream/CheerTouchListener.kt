/*
 * Starts the activity's cheer timer when a view is pressed, and disposes of it when the touch ends
 * or is cancelled.
 */
package jp.pelvira.cheerz.livestream

import android.view.MotionEvent
import android.view.View

internal class CheerTouchListener(val activity: LiveStreamingActivity) : View.OnTouchListener {
  override fun onTouch(v: View?, event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> activity.cheerUtil.startTimer(StartTimerAction(this))
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activity.cheerUtil.disposeTimer()
    }
    // Returning false leaves the event unconsumed, so the view's own touch handling still runs.
    return false
  }
}
