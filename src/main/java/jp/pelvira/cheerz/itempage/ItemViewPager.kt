/*
 * A ViewPager whose touch paging is gated by an optional callback; both touch hooks ask
 * isSwipable() before deferring to ViewPager.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

public class ItemViewPager : ViewPager {

    public interface SwipeCallback {
        fun isSwipable(): Boolean
    }

    public var callback: SwipeCallback? = null

    public constructor(context: Context) : super(context) {
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // No callback means no paging; a false answer skips the parent, so the event is neither
        // intercepted nor handled.
        return (callback?.isSwipable() ?: false) && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return (callback?.isSwipable() ?: false) && super.onTouchEvent(ev)
    }
}
