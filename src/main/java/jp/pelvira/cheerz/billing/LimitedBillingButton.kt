/*
 * Variant of BillingButton for a time-limited offer, with its own layout, a bonus end time and a
 * caption counting down the remaining time.
 */
package jp.pelvira.cheerz.billing

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.Points

class LimitedBillingButton : BillingButton {

    /**
     * Exists only in the limited layout inflated by initialize.
     */
    private val captionText: TextView by Views.bind(this, R.id.caption_text)

    var endAt: Long = 0L
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Runs from the superclass constructor, so it uses only its argument.
     */
    override fun initialize(context: Context) {
        LayoutInflater.from(context.applicationContext)
                .inflate(R.layout.button_limited_billing, this)
    }

    /**
     * Returns false without Points, so initButton leaves this button hidden; no framed background
     * is set here.
     */
    override fun initFrame(points: Points?): Boolean {
        return if (points != null) {
            addPointText.text = context.getString(R.string.add_n_pt, points.base)
            if (points.additional == 0) {
                additional.visibility = View.GONE
            } else {
                additional.visibility = View.VISIBLE
                pointText.text = context.getString(R.string.additional_bonus, points.additional)
            }
            // Kept for callers; this class does not read it.
            endAt = points.endAt
            true
        } else {
            false
        }
    }

    private fun getString(id: Int, value: Int): String {
        return context.getString(id, value)
    }

    /**
     * Shows the largest whole unit below its threshold, rounded down: 3599 shows 59 minutes, 3600
     * one hour, 86399 23 hours, 172800 two days.
     */
    fun setRestTime(restSec: Int) {
        // A negative remainder shows zero minutes.
        if (restSec < 0) {
            LogUtil.d("setRestTime", "restSec: ${restSec}sec")
            captionText.text = getString(R.string.special_point_description_m, 0)
        } else if (restSec < 60 * 60) {
            // 60分未満
            val min = restSec / 60
            LogUtil.d("setRestTime", "restSec: ${restSec}sec = ${min}min")
            captionText.text = getString(R.string.special_point_description_m, min)
        } else if (restSec < 60 * 60 * 24) {
            val hour = restSec / 60 / 60
            LogUtil.d("setRestTime", "restSec: ${restSec}sec = ${hour}hour")
            captionText.text = getString(R.string.special_point_description_h, hour)
        } else {
            val day = restSec / 60 / 60 / 24
            LogUtil.d("setRestTime", "restSec: ${restSec}sec = ${day}day")
            captionText.text = getString(R.string.special_point_description_d, day)
        }
    }
}
