/*
 * Base fragment that gives subclasses a status label counting down to an event's start or end,
 * plus helpers to open a URL and to load images with Glide. setupCountDown stores the event and
 * TextView in the shared CountDown holder and renders the label once. onResume creates an
 * IntervalTimer, built with 2000, whose callback re-renders the label, and onPause disposes of it.
 * The image helpers do nothing when the fragment is not added or its activity is finishing.
 */
package jp.pelvira.cheerz.event

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.IntervalTimer

open class EventBaseFragment : Fragment() {

	/**
	 * Holds the state shared by setupCountDown, the timer callback and onPause.
	 */
	private class CountDown {
		var event: EventSummary? = null
		var timer: IntervalTimer? = null
		var view: TextView? = null
	}

	private val countDown = CountDown()

	protected fun setupCountDown(event: EventSummary, textView: TextView) {
		countDown.event = event
		countDown.view = textView
		updateCountDown()
	}

	override fun onResume() {
		super.onResume()
		// A new timer is created on each resume and dropped on pause, so the label refreshes only
		// while the fragment is resumed.
		countDown.timer = IntervalTimer(2000) {
			val activity = activity
			// Skips the refresh once the activity is gone or finishing, since getString needs an
			// attached context.
			if (activity != null && !activity.isFinishing) {
				updateCountDown()
			}
		}
	}

	override fun onPause() {
		super.onPause()
		countDown.timer?.dispose()
		countDown.timer = null
	}

	private fun updateCountDown() {
		updateCountDown(countDown.event, countDown.view, System.currentTimeMillis())
	}


	private fun updateCountDown(event: EventSummary?, view: TextView?, now: Long) {
		// Does nothing until setupCountDown has supplied both the event and the view.
		if (event == null || view == null) return
		val s: CharSequence = when (event.status) {
			EventSummary.Status.Announce -> {
				val remain = event.startTime - now
				getString(R.string.event_status_announce, termText(remain))
			}
			EventSummary.Status.Tabulation -> {
				getString(R.string.event_status_tabulation)
			}
			EventSummary.Status.Report -> {
				getString(R.string.event_status_report)
			}
			// Doing and Final count down to endTime, while Announce counts down to startTime.
			EventSummary.Status.Doing, EventSummary.Status.Final -> {
				val remain = event.endTime - now
				getString(R.string.event_status_doing, termText(remain))
			}
			EventSummary.Status.Result -> {
				getString(R.string.event_status_result)
			}
			EventSummary.Status.Done -> {
				getString(R.string.event_status_done)
			}
		}
		view.text = s
	}

	/**
	 * Shows only the largest unit, and seconds are dropped. For example, 90,000,000 ms is 1500
	 * min, or 25 h, so day is 1 and the day format is used. 5,400,000 ms gives hour 1 and min 30.
	 * A term of zero or less shows 0 minutes.
	 */
	private fun termText(term: Long): String {
		if (term <= 0) {
			return getString(R.string.event_format_m, 0)
		} else {
			var t = term
			t /= 1000 // sec
			t /= 60 // min
			val min = (t % 60).toInt()
			t /= 60 // hour
			val hour = (t % 24).toInt()
			val day = t / 24
			if (day > 0) {
				return getString(R.string.event_format_d, day)
			} else if (hour > 0) {
				return getString(R.string.event_format_hm, hour, min)
			} else {
				return getString(R.string.event_format_m, min)
			}
		}
	}

	protected fun openUrl(url: String) {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
	}

	protected fun loadImage(imageView: ImageView, url: String) {
		if (isAdded) {
			val activity = activity
			if (activity != null && !activity.isFinishing) {
				// An empty URL shows the not-found image directly, without making a request.
				if (url.isNotEmpty()) {
					val options = RequestOptions()
						.placeholder(R.drawable.lib_card_loading)
						.error(R.drawable.lib_card_notfound)
						.fallback(R.drawable.lib_card_notfound)
						.dontAnimate()
						.fitCenter()
					Glide.with(this@EventBaseFragment)
						.asBitmap()
						.load(url)
						.apply(options)
						.into(imageView)
				} else {
					imageView.setImageResource(R.drawable.lib_card_notfound)
				}
			}
		}
	}

	/**
	 * Extension form of loadImage that also crops the image to a circle and uses circular
	 * placeholders. Here isAdded and activity refer to the fragment.
	 */
	protected fun ImageView.loadCircleImage(url: String) {
		if (isAdded) {
			val activity = activity
			if (activity != null && !activity.isFinishing) {
				if (url.isNotEmpty()) {
					val options = RequestOptions()
						.placeholder(R.drawable.lib_card_loading_circle)
						.error(R.drawable.lib_card_notfound_circle)
						.fallback(R.drawable.lib_card_notfound_circle)
						.dontAnimate()
						.fitCenter()
						.circleCrop()
					// Binding Glide to the fragment ties the request to the fragment's lifecycle.
					Glide.with(this@EventBaseFragment)
						.asBitmap()
						.load(url)
						.apply(options)
						.into(this)
				} else {
					setImageResource(R.drawable.lib_card_notfound_circle)
				}
			}
		}
	}
}
