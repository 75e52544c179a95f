package jp.pelvira.cheerz.lib.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import jp.pelvira.cheerz.lib.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.LiveRanking

class LiveRankingView : LinearLayout {

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup()
    }

    private fun setup() {
        val inflater = LayoutInflater.from(context.applicationContext)
        inflater.inflate(R.layout.lib_ranking_message, this)
    }

    private val line0 : TextView by Views.bind(this, R.id.line_0)
    private val line1 : TextView by Views.bind(this, R.id.line_1)

    /**
     * Pending entries in arrival order; nextAnimation always takes the one at index 0.
     */
    private val queue = ArrayList<LiveRanking>()
    /**
     * Entry now on screen, or null when idle; a new entry starts only while this is null.
     */
    private var ranking : LiveRanking? = null

    /**
     * Passed only when building line0's text; nothing in this class changes it.
     */
    private var isJa = true

    /**
     * Safe to call while an entry is playing; the new entry waits in the queue until the current
     * one has hidden.
     */
    @Synchronized fun addMessage(ranking : LiveRanking) {
        queue.add(ranking)
        nextAnimation()
    }

    /**
     * Starts an entry only when none is showing. The second line's hide callback clears ranking and
     * calls this again, so the next queued entry starts once both lines have hidden.
     */
    @Synchronized internal fun nextAnimation() {
        if (ranking == null) {
            if (queue.size > 0)
                ranking = queue.removeAt(0)
            val r = ranking ?: return
            startAnimation(line0, 0, r.line0(context, isJa))
            startAnimation(line1, 100, r.line1(context))
        }
    }

    private fun startAnimation(textView: TextView, delay: Long, message: String) {
        // Parks the text just past the right edge before the slide-in, so it doesn't appear at its
        // resting position during the start delay.
        textView.translationX = width.toFloat()
        textView.text = message
        showAnimation(textView, delay) { hideAnimation(textView, 5000) {
            // The callback runs outside the lock held by addMessage, so clearing ranking takes the
            // view's lock itself.
            // Only the second line, which starts and so finishes last, ends the entry.
            if (textView === line1) {
                synchronized(this@LiveRankingView) { ranking = null }
                nextAnimation()
            }
        } }
    }

    private fun showAnimation(view : View, delay: Long, done : () -> Unit) {
        ObjectAnimator
                .ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("translationX", width.toFloat(), 0f))
                .apply {
                    duration = 500L
                    startDelay = delay
                    addListener(ChainListener(done))
                }
                .start()
    }

    internal fun hideAnimation(view : View, delay: Long, done : () -> Unit) {
        ObjectAnimator
                .ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("translationX", 0f, -width.toFloat()))
                .apply {
                    duration = 500L
                    startDelay = delay
                    addListener(ChainListener(done))
                }
                .start()
    }

    /**
     * Runs done when the animation ends or is cancelled, so the chain from show to hide to the
     * next entry continues either way.
     */
    private class ChainListener(val done : () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator?) {
        }

        override fun onAnimationEnd(animator: Animator?) {
            done()
        }

        override fun onAnimationCancel(animator: Animator?) {
            done()
        }

        override fun onAnimationStart(animator: Animator?) {
        }
    }
}
