/*
 * When the cheer count animation ends, hides the count overlay and then asks the activity's popup
 * holder to show the popups placed after the count.
 */
package jp.pelvira.cheerz.itempage

import android.animation.Animator
import android.view.View
import jp.pelvira.cheerz.utils.PopupAnimator

class CheersCountListener(private val count: ItemActivity.CheersCount) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit

    // Also called after a cancel.
    override fun onAnimationEnd(animation: Animator) {
        count.layout.visibility = View.GONE
        count.activity.popupHolder.popup(PopupAnimator.PopupAt.AfterCount)
    }

    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onAnimationRepeat(animation: Animator) = Unit
}
