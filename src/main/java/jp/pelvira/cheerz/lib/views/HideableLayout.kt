/*
 * A LinearLayout that slides up while fading in when shown, and fades out and then goes GONE when
 * hidden. Each animator field is non-null only while its animation runs, because the listeners
 * clear it on end or cancel. Showing cancels a hide, and a hide asked for during a show is
 * ignored.
 */
package jp.pelvira.cheerz.lib.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class HideableLayout : LinearLayout {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	/**
	 * The show starts three heights below the resting place.
	 */
	private val slideDistance: Float
		get() = 3f * height

	private var showAnimator: Animator? = null
	private var hideAnimator: Animator? = null

	@Synchronized override fun setVisibility(visibility: Int) {
		if (visibility == View.GONE) {
			// Going GONE cancels a show, and the cancel listener clears showAnimator.
			showAnimator?.cancel()
		}
		super.setVisibility(visibility)
	}

	@Synchronized fun showAnimation() {
		// The hide's cancel listener sets GONE, so the check below passes and the show restarts
		// from the slid-down position.
		hideAnimator?.cancel()
		hideAnimator = null
		if (showAnimator == null) {
			if (visibility == View.GONE) {
				setVisibility(View.VISIBLE)
				// Set before starting, so no frame is drawn at the resting place first.
				translationY = slideDistance
				showAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
						PropertyValuesHolder.ofFloat("translationY", slideDistance, 0f),
						PropertyValuesHolder.ofFloat("alpha", 0f, 1f)).apply {
					duration = 200
					addListener(object: Animator.AnimatorListener {
						override fun onAnimationRepeat(animation: Animator) {
						}

						override fun onAnimationEnd(animation: Animator) {
							showAnimator = null
						}

						override fun onAnimationCancel(animation: Animator) {
							showAnimator = null
						}

						override fun onAnimationStart(animation: Animator) {
						}
					})
				}
				showAnimator?.start()
			}
		}
	}

	@Synchronized fun hideAnimation() {
		if (hideAnimator == null) {
			// Not queued: a hide during a show is dropped.
			if (showAnimator == null) {
				hideAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
						PropertyValuesHolder.ofFloat("alpha", 1f, 0f)).apply {
					duration = 500
					addListener(object: Animator.AnimatorListener {
						override fun onAnimationRepeat(animation: Animator) {
						}

						override fun onAnimationEnd(animation: Animator) {
							setVisibility(View.GONE)
							hideAnimator = null
						}

						override fun onAnimationCancel(animation: Animator) {
							// Cancel also ends hidden, like a normal end.
							setVisibility(View.GONE)
							hideAnimator = null
						}

						override fun onAnimationStart(animation: Animator) {
						}

					})
				}
				hideAnimator?.start()
			}
		}
	}

}
