/*
 * Turns ViewPager page selection into a plain callback that receives the new position.
 */
package jp.pelvira.cheerz.itempage

import androidx.viewpager.widget.ViewPager

class PageSelectedListener(private val proc: (Int) -> Unit) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        proc(position)
    }
}
