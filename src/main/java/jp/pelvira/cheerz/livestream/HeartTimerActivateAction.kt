/*
 * Heart timer step that adds hearts to the profile raising view, but only while the profile layout
 * is visible.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class HeartTimerActivateAction(val timer: LiveStreamingActivity.HeartTimer) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (timer.activity.profileLayout.visibility == View.VISIBLE) {
            // 時刻をもとにハートの数を変える
            when ((System.currentTimeMillis() % 3).toInt()) {
                0 -> timer.activity.profileRaisingView.addHeart()
                1 -> timer.activity.profileRaisingView.addHeart(100L)
                else -> {
                    timer.activity.profileRaisingView.addHeart(100L)
                    timer.activity.profileRaisingView.addHeart(200L)
                }
            }
        }
    }
}
