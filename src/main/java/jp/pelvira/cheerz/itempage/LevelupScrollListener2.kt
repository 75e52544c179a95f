/*
 * On a tap, scrolls the level-up view all the way to its bottom.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

class LevelupScrollListener2(private val levelup: ItemActivity.Levelup) : View.OnClickListener {
    override fun onClick(v: View) {
        levelup.scroll.fullScroll(View.FOCUS_DOWN)
    }
}
