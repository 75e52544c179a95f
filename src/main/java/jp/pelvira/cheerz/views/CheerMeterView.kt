/*
 * Inflates a cheer meter layout into itself, fills its progress bar and labels from a User's level
 * records and state, and runs a countdown to the next recovery on an IntervalTimer. resetView and
 * startTimer both restart the countdown through displayRecoveryTime(0). Each tick re-enters
 * displayRecoveryTime with the timer's lapsed value, reads the user from Backend, and shows the
 * time left. When that time runs out, it stops the timer and calls onTimeUpListener. Gravity given
 * to this view is forwarded to the inflated root_view layout, which holds the children.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.IntervalTimer

class CheerMeterView : LinearLayout {
    // Views
    private val cheerBar: ProgressBar by Views.bind(this, R.id.cheer_bar)
    private val restCheer: TextView by Views.bind(this, R.id.rest_cheer)
    private val maxCheer: TextView by Views.bind(this, R.id.max_cheer)
    private val recoveryPoint: TextView by Views.bind(this, R.id.recovery_points)
    private val recoveryTime: TextView by Views.bind(this, R.id.recovery_time)
    private val levelUpCount: TextView by Views.bind(this, R.id.level_up_count)

    /**
     * Replaced each time displayRecoveryTime(0) runs, and set to null when the countdown reaches
     * zero, after which resetLapsed and disposeTimer do nothing.
     */
    private var timer: IntervalTimer? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.view_cheer_meter, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.view_cheer_meter, this)

        // Attributes are not read in the layout editor preview.
        if (!this.isInEditMode) {
            if (attrs != null) {
                val namespace = "http://schemas.android.com/apk/res/android"
                // Reads android:gravity from XML, falling back to TOP|START, and applies it to the
                // inflated root_view rather than only to this outer layout.
                val gravity = attrs.getAttributeIntValue(namespace, "gravity", Gravity.TOP or Gravity.START)
                this.myRootView?.setGravity(gravity)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.view_cheer_meter, this)

        if (!this.isInEditMode) {
            if (attrs != null) {
                val namespace = "http://schemas.android.com/apk/res/android"
                val gravity = attrs.getAttributeIntValue(namespace, "gravity", Gravity.TOP or Gravity.START)
                this.myRootView?.setGravity(gravity)
            }
        }
    }

    /**
     * root_view may not be inflated yet when this runs, hence the null-safe call on it.
     */
    override fun setGravity(gravity: Int) {
        super.setGravity(gravity)
        this.myRootView?.setGravity(gravity)
    }

    /**
     * Looked up again on every access instead of being cached.
     */
    private val myRootView: LinearLayout?
        get() {
            return this.findViewById<LinearLayout>(R.id.root_view)
        }

    /**
     * Receives this view once the countdown reaches zero; the timer has already been disposed and
     * cleared by then.
     */
    var onTimeUpListener: ((CheerMeterView) -> Unit)? = null

    // ------------------------------------
    // Public methods
    // ------------------------------------
    fun resetView(user: User) {
        val currentLevel = user.levelRecord
        val nextLevel = user.nextRecord
        // Bar max and level-up count change only when both records exist. Example: next totalCheer
        // 150 and user totalCheer 120 show 30 remaining.
        if (currentLevel != null && nextLevel != null) {
            this.cheerBar.max = currentLevel.cheer
            this.cheerBar.progress = user.state.cheer
            this.levelUpCount.text = this.context.getString(R.string.digit_3, nextLevel.totalCheer - user.state.totalCheer)
            this.maxCheer.text = this.context.getString(R.string.max_cheer, currentLevel.cheer)
        }
        this.restCheer.text = this.context.getString(R.string.digit_3, user.state.cheer)

        this.recoveryPoint.text = this.context.getString(R.string.digit_3, 1)

        displayRecoveryTime(0)
    }

    fun resetLapsed() {
        this.timer?.resetLapsed()
    }

    /**
     * 最後の回復から経過した時間を基にタイマーを再生成する
     * setRestCount*でタイマーを初期化していないのでonResumeなどのライフサイクルメソッドで呼ぶこと
     */
    fun startTimer() {
        // Passing 0 disposes any running timer before creating a new one, so repeated calls leave
        // a single timer.
        displayRecoveryTime(0)
    }

    /**
     * 残体力値を表示する
     */
    fun setRestCount(count: Int) {
        // Only progress and text change; the bar's max keeps the value set by resetView.
        this.cheerBar.progress = count
        this.restCheer.text = this.context.getString(R.string.digit_3, count)
    }

    /**
     * レベルアップ必要回数を表示する
     */
    fun setLevelUpCount(count: Int) {
        this.levelUpCount.text = this.context.getString(R.string.digit_3, count)
    }

    fun disposeTimer() {
        this.timer?.dispose()
    }

    // ------------------------------------
    // Private methods
    // ------------------------------------
    private fun displayRecoveryTime(lapsed: Int) {
        // Zero means restart; any other value is a tick carrying the timer's lapsed count.
        if (lapsed == 0) {
            this.timer?.dispose()
            // The callback reads this.timer at call time, so it uses whichever timer is current.
            this.timer = IntervalTimer(500) {
                val timer = this.timer
                if (timer != null) {
                    this.displayRecoveryTime(timer.lapsed().toInt())
                }
            }

        } else {
            val user = Backend.sharedInstance(this.context).user
            val currentLevel = user.levelRecord
            // 回復までの残り秒数 (回復間隔は1200秒)
            val recoverySeconds = 1200 - ((user.state.recoveryTime + lapsed) / 1000)

            // A missing level record, or cheer already equal to the level's cheer, shows "--:--"
            // instead of a countdown.
            if (currentLevel != null && user.state.cheer != currentLevel.cheer) {
                if (recoverySeconds > 0) {
                    val minutes = recoverySeconds / 60
                    val seconds = recoverySeconds % 60
                    this.recoveryTime.text = this.context?.getString(R.string.h_mm, minutes, seconds)
                } else {
                    // The timer is cleared before the listener runs, so a timer the listener
                    // starts through startTimer or resetView is left in place.
                    this.timer?.dispose()
                    this.timer = null
                    this.recoveryTime.text = this.context?.getString(R.string.h_mm, 0, 0)

                    this.onTimeUpListener?.invoke(this)
                }
            } else {
                this.recoveryTime.text = "--:--"
            }
        }
    }
}
