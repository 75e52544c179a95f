/*
 * Slides a banner view up into place while fading it in, or slides it down by its own height while
 * fading it out. Each new animator goes onto the shared animators queue, and doAnimate() starts
 * the head of that queue right away. Each animator's end or cancel callback calls doAnimate()
 * again to start anything still queued. showAnimator and hideAnimator mark a show or hide in
 * progress, and starting a show cancels a hide in progress.
 */
package jp.pelvira.cheerz.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

import jp.pelvira.cheerz.lib.LogUtil

class BannerAnimator(val banner: View) {
    private val animators = mutableListOf<Animator>()
    /**
     * Non-null from the moment an animator of that kind is queued until its end or cancel callback
     * runs. While set, a second request of the same kind is ignored.
     */
    private var hideAnimator: Animator? = null
    private var showAnimator: Animator? = null
    private var busy = false

    /**
     * The height is read each time an animator is built. For example, a banner 120 px tall shows
     * with translationY 120 → 0. A banner not yet laid out has height 0, so it only fades.
     */
    private fun slideDistance(): Float {
        return banner.height.toFloat()
    }

    /**
     * animate(true) hides the banner and animate(false) shows it.
     */
    fun animate(hide: Boolean) {
        LogUtil.i("BannerAnimator", "hide: $hide")
        if (hide) {
            hide()
        } else {
            show()
        }
    }

    @Synchronized
    fun show() {
        if (showAnimator == null) {
            // Cancelling a started hide runs its cancel callback, which sets GONE. Visibility is
            // set to VISIBLE after that, so the banner is not left hidden.
            hideAnimator?.cancel()
            hideAnimator = null
            banner.visibility = View.VISIBLE
            val animator = ObjectAnimator.ofPropertyValuesHolder(banner,
                PropertyValuesHolder.ofFloat("translationY", slideDistance(), 0F),
                PropertyValuesHolder.ofFloat("alpha", 0F, 1F))

            // Show takes 200 ms, hide takes 500 ms.
            animator.duration = 200
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }
                override fun onAnimationStart(animation: Animator) {
                    busy = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    busy = false
                    // Clearing the field lets the next show() build a fresh animator.
                    showAnimator = null
                    doAnimate()
                }
                override fun onAnimationCancel(animation: Animator) {
                    busy = false
                    showAnimator = null
                    doAnimate()
                }
            })
            synchronized(animators) {
                animators.add(animator)
                doAnimate()
            }
            // Assigned after queuing, and both steps run under this object's lock. Until this
            // animator ends or is cancelled, later show() calls do nothing.
            showAnimator = animator
        }
    }

    @Synchronized
    fun hide() {
        // Unlike show(), hide() leaves any show animator alone.
        if (hideAnimator == null) {
            val animator = ObjectAnimator.ofPropertyValuesHolder(banner,
                PropertyValuesHolder.ofFloat("translationY", 0F, slideDistance()),
                PropertyValuesHolder.ofFloat("alpha", 1F, 0F))

            animator.duration = 500
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }
                override fun onAnimationStart(animation: Animator) {
                    busy = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    busy = false
                    // The banner is set to GONE on both end and cancel, so a hidden banner takes
                    // no layout space.
                    banner.visibility = View.GONE
                    hideAnimator = null
                    doAnimate()
                }
                override fun onAnimationCancel(animation: Animator) {
                    busy = false
                    banner.visibility = View.GONE
                    hideAnimator = null
                    doAnimate()
                }
            })
            synchronized(animators) {
                animators.add(animator)
                doAnimate()
            }
            hideAnimator = animator
        }
    }

    /**
     * Each call removes and starts at most one animator while holding the queue's lock. An empty
     * queue makes it do nothing.
     */
    private fun doAnimate() {
        synchronized(animators) {
            if (!animators.isEmpty()) {
                val animator = animators.removeAt(0)
                animator.start()
            }
        }
    }

    /**
     * Only animators not yet started are dropped. An animator already running keeps going and
     * still fires its callbacks.
     */
    fun clear() {
        synchronized(animators) {
            animators.clear()
        }
    }
}
