/*
 * Derives a ListView's vertical scroll offset and forwards it to an OnVerticalScrollListener. On
 * each scroll callback the inner Listener records the top of every visible child by adapter
 * position and compares it with the previous record. The list never installs Listener itself, so
 * nothing is reported until detectListener is set as its scroll listener.
 */
package jp.pelvira.cheerz.artist.pages.views

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.widget.AbsListView
import android.widget.ListView

/**
 * 垂直方向のスクロール量を検知可能なListView。
 */
class VerticalScrollDetectListView : ListView {
    val detectListener: AbsListView.OnScrollListener by lazy { Listener(this) }
    /**
     * Adapter position to child top from the previous callback; null until the first one.
     */
    private var positions: SparseIntArray? = null
    private var lastY = 0
    /**
     * Accumulated offset, negative when scrolled down; lastY is the last value reported.
     */
    private var offsetY = 0

    var onVerticalScrollListener: OnVerticalScrollListener? = null

    val currentOffset: Int
        get() = -offsetY

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * スクロールリスナ。
     */
    inner class Listener(private val listView: AbsListView) : AbsListView.OnScrollListener {

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        }

        override fun onScroll(
                view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            // ここで監視対象のPositionsを取得しておく

            // 中身はprivateでもこの辺からアクセス出来るっぽい
            val old = this@VerticalScrollDetectListView.positions

            val new = SparseIntArray()
            for (i in 0 until visibleItemCount) {
                val idx = this@VerticalScrollDetectListView.firstVisiblePosition + i
                new.put(idx, listView.getChildAt(i).top)
            }

            this@VerticalScrollDetectListView.positions = new

            // At the top of the list the offset is read directly from item 0: a top of -40 reports
            // 40, and a top above 0 reports 0.
            if (firstVisibleItem == 0) {
                val top = this@VerticalScrollDetectListView.getChildAt(0)?.top ?: 0
                val offset = Math.min(0, top)
                offsetY = 0
                onVerticalScrollListener?.onScroll(-offset)
                return
            }

            if (old != null) {
                // 前回と今回の両方にある最初のアイテムの位置の差からスクロール量を求める
                for (i in 0 until old.size()) {
                    val key = old.keyAt(i)
                    val oldTop = old.get(key)
                    val newTop = if (new.indexOfKey(key) >= 0) new.get(key) else null

                    if (newTop != null) {
                        // Example: item 5 moved from a top of -20 to -50, giving -30, so 30 is
                        // reported.
                        if (offsetY == 0) {
                            offsetY = newTop - oldTop
                        } else if (newTop != 0) {
                            offsetY += newTop - oldTop
                        }

                        if (offsetY != lastY) {
                            lastY = offsetY
                            onVerticalScrollListener?.onScroll(-offsetY)
                        }

                        // Only the first position present in both snapshots is used.
                        break
                    }

                }
            }
        }

    }
}
