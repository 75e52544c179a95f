/*
 * Runs each page's onFirstShow once, on its first selection, and defers it to onStart when the
 * fragment is not yet attached to an activity.
 */
package jp.pelvira.cheerz.mainpages

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 各ページのFragmentが持つ共通クラス
 */
abstract class MainPageFragment : Fragment() {
    private var first = true
    private var show = false
    abstract fun onFirstShow()

    override fun onStart() {
        super.onStart()
        if (show) {
            show = false
            onFirstShow()
        }
    }

    fun onSelected() {
        if (first) {
            // Activityに未アタッチの場合はonStartまで初回表示処理を遅らせる
            if (activity == null) {
                show = true
            } else {
                onFirstShow()
            }
            // Cleared in both branches, so later selections never run onFirstShow again.
            first = false
        }
    }

    protected fun adjustProgressViewOffset(
        refreshLayout: SwipeRefreshLayout,
        headerHeight: Int
    ) {
        if (activity == null) return
        val displayMetrics = resources.displayMetrics
        val scale = displayMetrics.density
        // At density 2 with headerHeight 200, start is 200 - 96 = 104 and end is 104 + 128 = 232
        // pixels.
        val start = headerHeight - (48 * scale).toInt()
        val end =
            (64 * scale).toInt() + start
        refreshLayout.setProgressViewOffset(false, start, end)
    }

    open fun showButtons() {}
    open fun hideButtons() {}
}
