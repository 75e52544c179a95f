/*
 * ScrollView that reports its vertical scroll position to an OnVerticalScrollListener whenever it
 * changes, taking the position from ScrollView's own onScrollChanged.
 */
package jp.pelvira.cheerz.artist.pages.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

import jp.pelvira.cheerz.lib.LogUtil

/**
 * 垂直方向のスクロール量を検知可能なScrollView。
 */
class VerticalScrollDetectScrollView : ScrollView {

    private var last = 0
    var onVerticalScrollListener: OnVerticalScrollListener? = null

    val currentOffset: Int
        get() = -last

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        LogUtil.d("scrollOffset", t)

        // Reports only changed, non-negative positions; currentOffset returns the last one
        // negated, so 120 gives -120.
        if (t != last && t >= 0 && oldt >= 0) {
            last = t
            onVerticalScrollListener?.onScroll(t)
        }
    }
}
