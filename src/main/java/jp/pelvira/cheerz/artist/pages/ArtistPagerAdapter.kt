/*
 * Builds the artist page's two or three tab fragments once and serves them to the ViewPager, while
 * also listening for page changes. When a page is selected, it reports the page through
 * onPageChange. It then posts the newly shown fragment's header re-sync to a later handler pass.
 * initViews and setupFavorite pass their calls on to the fragments it holds.
 */
package jp.pelvira.cheerz.artist.pages

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

class ArtistPagerAdapter
(
        activity: AppCompatActivity, supportable: Boolean
) : FragmentPagerAdapter(activity.supportFragmentManager), ViewPager.OnPageChangeListener {

    // Array order fixes the positions: 0 is the item feed, 1 is community and 2 is supporter.
    // Position 2 exists only when supportable is true. positionToPage and pageToPosition rely on
    // this order.
    private val items: Array<AbstractArtistPageFragment>

    init {
        items = if (supportable) {
            arrayOf(
                ItemFeedPageFragment.newInstance(),
                CommunityPageFragment.newInstance(),
                SupporterPageFragment.newInstance()
            )
        } else {
            arrayOf(
                ItemFeedPageFragment.newInstance(),
                CommunityPageFragment.newInstance()
            )
        }
    }

    override fun getItem(position: Int): Fragment {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    // Tags from these fragments' own ids, so an adapter for another artist (onNewIntent) adds its
    // pages instead of finding the previous adapter's fragments under the same position tags.
    override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    enum class Pages {
        ItemFeed,
        Community,
        Supporter,
    }

    var onPageChange: ((Pages) -> Unit)? = null

    override fun onPageSelected(position: Int) {
        // Guards the array, which may hold only two fragments, against positions out of range.
        if (position < items.size && position >= 0) {
            onPageChange?.invoke(positionToPage(position))
            // Runs on a later message of this thread's looper, after the selection callback
            // returns.
            Handler().post { items[position].scrollParentHeader() }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    // Call this after the fragments are attached or about to be. Each fragment's initView defers
    // its own work until isAdded.
    fun initViews() {
        for (frag in items) {
            frag.initView()
        }
    }

    fun setupFavorite() {
        for (frag in items) {
            if (frag is ItemFeedPageFragment) {
                frag.setupFavorite()
            }
        }
    }

    companion object {
        /**
         * Any unlisted position, including negative ones, maps to ItemFeed.
         */
        fun positionToPage(position: Int): Pages {
            return when (position) {
                1 -> Pages.Community
                2 -> Pages.Supporter
                else -> Pages.ItemFeed
            }
        }

        fun pageToPosition(page: Pages): Int {
            return when (page) {
                Pages.ItemFeed -> 0
                Pages.Community -> 1
                Pages.Supporter -> 2
            }
        }
    }
}
