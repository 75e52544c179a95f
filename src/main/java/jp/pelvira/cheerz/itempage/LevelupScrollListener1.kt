/*
 * Scrolls the level-up view smoothly until the bottom edge of its first scroll button reaches the
 * top.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

class LevelupScrollListener1(private val levelup: ItemActivity.Levelup) : View.OnClickListener {
    override fun onClick(v: View) {
        levelup.scroll.smoothScrollTo(0, levelup.scrollButton1.bottom)
    }
}
