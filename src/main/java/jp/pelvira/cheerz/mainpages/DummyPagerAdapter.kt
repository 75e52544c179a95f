/*
 * Pager adapter with exactly one page: a home-titled DummyPageFragment in pink, with no icon.
 * Scroll callbacks are ignored, and selecting the page notifies its fragment and shows the search
 * button.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context
import android.view.View

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import jp.pelvira.cheerz.R

class DummyPagerAdapter(activity: FragmentActivity, viewPager: ViewPager) : MainPagerAdapter(activity, viewPager) {
    private val context: Context = activity

    override val videoTab: Int get() = 0
    override fun getColor(position: Int): Int {
        return ContextCompat.getColor(context, R.color.cheerz_pink)
    }

    override fun getItem(position: Int): Fragment {
        return DummyPageFragment()
    }

    override fun getCount(): Int {
        return 1
    }

    /**
     * instantiateItem returns the fragment for this position, which is cast to MainPageFragment so
     * its onSelected hook runs.
     */
    override fun onPageSelected(position: Int) {
        (instantiateItem(viewPager, position) as MainPageFragment).onSelected()
        searchButton?.visibility = View.VISIBLE
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Returns 0 for every position, so no icon resource is given for the page.
     */
    @DrawableRes override fun getIconId(position: Int, selected: Boolean): Int {
        return 0
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.getString(R.string.home)
    }
}
