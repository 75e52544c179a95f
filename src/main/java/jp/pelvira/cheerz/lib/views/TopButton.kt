/*
 * An ImageView that slides up from below while fading in, or slides down while fading out, over
 * three times its own height. The two animator fields make the animations exclusive: a show
 * cancels a running hide, and setVisibility(GONE) cancels a running show. Each animator's listener
 * clears its own field when it ends or is cancelled. On API levels below Honeycomb the two methods
 * only switch visibility. The public methods lock on the instance, but the listener callbacks do
 * not take that lock.
 */
package jp.pelvira.cheerz.lib.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class TopButton : ImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    @Synchronized
    override fun setVisibility(visibility: Int) {
        // Only GONE cancels a running show; the cancel runs the show listener, which clears
        // showAnimator before the view is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && visibility == View.GONE) {
            if (showAnimator != null) {
                showAnimator!!.cancel()
            }
        }
        super.setVisibility(visibility)
    }

    // slide distance: three times the button height
    private val slideDistance: Float
        get() = (height * 3).toFloat()

    /**
     * Non-null only while a hide runs; showAnimation reads it to tell a running hide from a button
     * that is merely visible.
     */
    private var hideAnimator: Animator? = null
    /**
     * Non-null only while a show runs, so setVisibility can cancel it.
     */
    private var showAnimator: Animator? = null

    @Synchronized
    fun showAnimation() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            visibility = View.VISIBLE
            return
        }
        // only animate in from the hidden state
        if (visibility != View.GONE && hideAnimator == null) return

        // we activate hideAnimation/showAnimation mutually
        if (hideAnimator != null) {
            // Cancelling runs the hide listener, which sets GONE; that is why this comes before
            // the switch to VISIBLE below, or the button would be left hidden.
            hideAnimator!!.cancel()
        }
        hideAnimator = null

        visibility = View.VISIBLE
        // slideDistance is read now from the current height. With a height of 48px the button
        // starts 144px lower. Before layout the height is 0, so the button only fades in.
        val animator = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("translationY", slideDistance, 0f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f))
        // Showing takes 200 ms, while hiding takes 500 ms.
        animator.duration = 200
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // DO NOTHING
            }

            override fun onAnimationRepeat(animation: Animator) {
                // DO NOTHING
            }

            override fun onAnimationEnd(animation: Animator) {
                // Both end and cancel clear the field, so a later setVisibility(GONE) finds
                // nothing left to cancel.
                showAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                showAnimator = null
            }
        })
        animator.start()
        showAnimator = animator
    }

    @Synchronized
    fun hideAnimation() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            visibility = View.GONE
            return
        }
        // ignore while already hiding or when not visible
        if (hideAnimator != null) return
        // A button that is INVISIBLE or GONE is not animated out.
        if (visibility != View.VISIBLE) return

        val animator = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("translationY", 0f, slideDistance),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f))
        // With a height of 48px the button moves from 0 to 144px down over 500 ms as alpha goes
        // from 1 to 0.
        animator.duration = 500
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // DO NOTHING
            }

            override fun onAnimationRepeat(animation: Animator) {
                // DO NOTHING
            }

            override fun onAnimationEnd(animation: Animator) {
                // The button becomes GONE whether the hide finishes or is cancelled, which is the
                // state showAnimation expects before it sets VISIBLE.
                visibility = View.GONE
                hideAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                visibility = View.GONE
                hideAnimator = null
            }
        })
        animator.start()
        hideAnimator = animator
    }
}
