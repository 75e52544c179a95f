/*
 * A ScrollView that reports true to onScrollListener when scrolling starts and false once it has
 * stopped. A non-null delayHandler marks a scroll in progress.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.ScrollView

class InformingScrollView : ScrollView {
	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	internal var delayHandler: Handler? = null
	var onScrollListener : ((Boolean) -> Unit)? = null

	// Reports true when scrolling starts and false once it has been idle for 60 ms
	override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
		super.onScrollChanged(l, t, oldl, oldt)
		synchronized(this) {
			if (delayHandler == null) {
				onScrollListener?.invoke(true)
				// Handler() binds to the calling thread's looper, so the false report runs on that
				// thread.
				delayHandler = Handler()
				delayHandler?.postDelayed(doCallback, 60)
			} else {
				// Reposting keeps exactly one pending callback, 60 ms after the latest change.
				delayHandler?.removeCallbacks(doCallback)
				delayHandler?.postDelayed(doCallback, 60)
			}
		}
	}

	private val doCallback: Runnable = Runnable {
		synchronized(this@InformingScrollView) {
			delayHandler = null
			onScrollListener?.invoke(false)
		}
	}
}
