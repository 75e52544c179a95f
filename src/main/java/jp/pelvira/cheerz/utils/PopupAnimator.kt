/*
 * Shows a floating balloon view with a slide-and-fade animation once a count reaches a set limit,
 * and runs a callback when the balloon goes away. PopupAnimator keeps the count state: reset sets
 * the limit, check records each new count and reports whether the limit was just crossed, and show
 * plays a fade-in, then a fade-out after a pause. Holder wraps one animator for the voice balloon.
 * It queues a popup when check passes, fires it only when popup is called with the same PopupAt
 * stage that was set via on, and holds back one stored callback until that popup ends.
 */
package jp.pelvira.cheerz.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.view.View
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.views.BalloonView

/**
 * If view is null, show returns at once; offset is the pixel distance the view rises from on entry
 * and past on exit; interlock is an extra per-item condition that check also needs.
 */
class PopupAnimator(
    private val view: View?,
    private val offset: Float,
    private val interlock: (Item) -> Boolean
) {
    private var busy = false
    private var lastCount = 0
    /**
     * Int.MAX_VALUE means check can never pass until reset supplies a real limit.
     */
    private var requireCount = Int.MAX_VALUE
    private var ignore = false
    private var fadeIn: ObjectAnimator? = null
    private var fadeOut: ObjectAnimator? = null

    val isWorking: Boolean
        @Synchronized get() = busy

    init {
        // Tapping the balloon cancels it, and the cancel listeners hide it and run the pending
        // callback.
        view?.setOnClickListener {
            cancel()
        }
    }

    enum class PopupAt {
        None,
        AfterCount,
        AfterLevelUp,
        AfterRecovery
    }

    fun reset(count: Int, limit: Int, limited: Boolean = false) {
        lastCount = count
        requireCount = limit
        ignore = limited
    }

    /**
     * Passes only when the count moves from below the limit to at or above it; with lastCount 95,
     * limit 100 and myCount 100, next is 96, so it passes; the following call has next 101 and
     * fails.
     */
    fun check(item: Item, myCount: Int): Boolean {
        val next = lastCount + 1
        val result = (next <= requireCount &&
                myCount >= requireCount &&
                !ignore &&
                interlock(item))
        // The count is stored even when the result is false, so each crossing fires only once.
        lastCount = myCount
        return result
    }

    @Synchronized
    fun show(delay: Long, after: () -> Unit) {
        val view = view ?: return
        busy = true
        view.translationY = offset
        view.alpha = 0f
        view.visibility = View.VISIBLE
        LogUtil.d(TAG, "start fade in")
        fadeIn = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat("translationY", offset, 0f),
            PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        ).apply {
            duration = TRANSITION_TIME
            startDelay = delay
            // Android reports onAnimationEnd after onAnimationCancel, so clearing fadeOut on
            // cancel leaves that later end call nothing to start.
            onFinish(this) { _, cancel ->
                synchronized(this@PopupAnimator) {
                    if (!cancel) {
                        fadeOut?.start()
                    } else {
                        fadeOut = null
                        view.visibility = View.GONE
                        busy = false
                        after()
                    }
                    fadeIn = null
                    LogUtil.d(TAG, "start fade out")
                }
            }
        }
        // Built before fadeIn starts so the fade-in end listener can start it; it holds for
        // STAY_TIME, then rises by offset while fading.
        fadeOut = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat("translationY", 0f, -offset),
            PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        ).apply {
            duration = TRANSITION_TIME
            startDelay = STAY_TIME
            onFinish(this) { _, _ ->
                synchronized(this@PopupAnimator) {
                    view.visibility = View.GONE
                    fadeOut = null
                    LogUtil.d(TAG, "done")
                }
                // Called outside the lock, and busy stays true until the callback returns.
                after()
                synchronized(this@PopupAnimator) {
                    busy = false
                }
            }
        }
        fadeIn?.start()
    }

    @Synchronized
    fun cancel() {
        if (fadeIn?.isRunning() == true) {
            fadeIn?.cancel()
        }
        if (fadeOut?.isRunning() == true) {
            fadeOut?.cancel()
        }
        // With lastCount at zero, a later check can cross the limit again.
        lastCount = 0
    }

    private fun onFinish(animator: ObjectAnimator, listener: (Animator, Boolean) -> Unit) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                listener(animation, false)
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {
                listener(animation, true)
            }

            override fun onAnimationStart(animation: Animator?) {}
        })
    }

    class Holder(private val context: Context, private val voiceBalloon: BalloonView) {
        private val density: Float
            get() = context.resources.displayMetrics.density
        private var afterProc: (() -> Unit)? = null
        /**
         * 200 density-independent pixels converted to pixels, computed once on first use.
         */
        private val balloonOffset: Float by lazy { 200 * density }

        private var state = PopupAt.None
        private val voiceAnimator: PopupAnimator by lazy {
            PopupAnimator(voiceBalloon, balloonOffset) {
                it.hasVoice && !it.hasLimitedVoice
            }
        }
        /**
         * Non-null only while a voice popup is queued by check and not yet finished.
         */
        private var voice: PopupAnimator? = null


        fun isWorking(): Boolean {
            return voiceAnimator.isWorking
        }

        @Synchronized
        fun on(at: PopupAt) {
            state = at
        }

        @Synchronized
        fun stockAfterProc(proc: () -> Unit) {
            // With no stage set and no popup queued, the callback runs now; otherwise it replaces
            // any stored one and waits for popup.
            if (state == PopupAt.None && voice == null) {
                proc()
            } else {
                afterProc = proc
            }
        }

        @Synchronized
        private fun push(animator: PopupAnimator) {
            if (animator == voiceAnimator) {
                voice = animator
            }
        }

        @Synchronized
        fun popup(at: PopupAt): Boolean {
            // Returns false for a stage other than the one set via on; with nothing queued it
            // returns whether a stored callback ran.
            return if (at != state) {
                false
            } else if (voice == null) {
                state = PopupAt.None
                doAfterProc()
            } else {
                state = PopupAt.None
                // STAY_TIME / 12 gives a 100 ms delay before the fade-in.
                voice?.show(STAY_TIME / 12) {
                    synchronized(this@Holder) {
                        voice = null
                    }
                    doAfterProc()
                }
                true
            }
        }

        fun cancel() {
            voiceAnimator.cancel()
        }

        fun reset(myCount: Int, limitCount: Int, limited: Boolean) {
            voiceAnimator.reset(myCount, limitCount, limited)
        }

        fun check(activity: Activity, item: Item, myCount: Int) {
            if (voiceAnimator.check(item, myCount)) {
                push(voiceAnimator)
                TrackUtil(activity).event("アイテム詳細", "ちあボイス ", "100CHEER", item.itemId)
            }
        }

        /**
         * Takes and clears the stored callback under the lock, then runs it outside the lock;
         * returns true only if one ran.
         */
        private fun doAfterProc(): Boolean {
            return synchronized(this) {
                val proc = afterProc
                if (proc != null) {
                    afterProc = null
                }
                proc
            }?.let {
                it();
                true
            } ?: false
        }
    }

    companion object {
        private const val TAG = "PopupAnimator"
        const val TRANSITION_TIME = 300L
        const val STAY_TIME = 1200L

    }
}
