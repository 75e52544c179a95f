/*
 * Starts the cheer timer on touch down and disposes of it on touch up or cancel, ignoring other
 * actions; returning false lets the view's other handlers still receive the event.
 */
package jp.pelvira.cheerz.itempage

import android.view.MotionEvent
import android.view.View

class CheerTouchListener(val activity: ItemActivity) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                activity.cheerUtil.startTimer(
                    CheerStartAction(this)
                )
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                activity.cheerUtil.disposeTimer()
            }
        }
        // return true: 親に伝えなくなる
        return false
    }
}
