/*
 * Builds the main tab strip as one ordered list of pages: home, favorites, one page for each
 * special feed, poster label and item label, then the event list, with ranking last. getItem,
 * getPageTitle, getIconId and the position helpers all compute positions from the three list
 * sizes, so they must keep the same section order. The adapter also reacts to page changes: it
 * toggles the floating buttons, logs screen views and saves the last selected tab in shared
 * preferences.
 */
package jp.pelvira.cheerz.mainpages

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.VividPageIndicator
import kotlin.math.min

/**
 * Adapter for the main ViewPager
 */
open class MainPagerAdapter(
        activity: FragmentActivity,
        viewPager: ViewPager)
    : FragmentStatePagerAdapter(activity.supportFragmentManager),
        ViewPager.OnPageChangeListener, VividPageIndicator.ColorCallback {

    private val activity: Activity = activity
    private val backend = Backend.sharedInstance(activity)
    // 特設フィードのデータリスト
    private val feeds = ArrayList<ContentCategory>().apply {
        addAll(backend.feedCategories)
    }
    // イベント開催中フィードのデータリスト
    private val events = ArrayList<ContentCategory>().apply {
        addAll(backend.posterLabels)
    }
    // アイテムラベルで絞りこまれたフィードのデータリスト
    private val labels = ArrayList<ContentCategory>().apply {
        addAll(backend.itemLabels)
    }

    protected val viewPager: ViewPager
    private var currentFragment: Fragment? = null
    var searchButton: View? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the three lists
     * are already filled when the pager is attached here and may ask for the count.
     */
    init {
        viewPager.adapter = this
        this.viewPager = viewPager
    }

    override fun getCount(): Int {
        // With 2 feeds, 1 poster label and 3 item labels the count is 3 + 6 + 1 = 10, so positions
        // run from 0 to 9 and the ranking is at 9.
        return 3 + feeds.size + events.size + labels.size + 1 // ホーム・お気に入り・イベント + フィード数 + ラベル数 + ランキング
    }

    fun getEventPagePosition(): Int {
        // The event list sits right after the item labels. In the example above it is at 2 + 6 =
        // 8, one before the ranking.
        return 2 + feeds.size + events.size + labels.size
    }

    fun getFavoritePosition(): Int {
        return 1
    }

    open val videoTab: Int
        get() = count - 1

    val eventCount: Int
        get() = feeds.size + events.size + labels.size

    /**
     * Returns the position of the poster label with this id, or the first poster-label position
     * when no id matches. With 2 feeds, a match at index 1 gives 5 and no match gives 4. With no
     * poster labels, that fallback lands on the first item label or on the event page.
     */
    fun getEventTab(labelId: Long): Int {
        val index = events.indices.firstOrNull { events[it].id == labelId }
        return if (index != null) feeds.size + index + 2 else feeds.size + 2
    }

    override fun getColor(position: Int): Int {
        return ContextCompat.getColor(activity, R.color.cheerz_pink)
    }

    override fun getIconId(position: Int, selected: Boolean): Int {
        // Only the ranking position gets an icon; every other position returns 0.
        return if (position == 3 + feeds.size + events.size + labels.size) {
            if (selected) R.drawable.menu_icon_ranking_white else R.drawable.menu_icon_ranking_pink
        } else {
            0
        }
    }

    override fun getItem(position: Int): Fragment {

        // Each index is the position shifted past the sections before it, so at most one of them
        // falls inside its own list's range. With 2 feeds and position 3, feedIndex is 1 and
        // eventIndex is -1.
        val favoritePos = position - 1
        val feedIndex = favoritePos - 1
        val eventIndex = feedIndex - feeds.size
        val labelIndex = eventIndex - events.size
        val eventPagePos = labelIndex - labels.size

        if (position == 0) {
            return HomePageFragment()
        }

        if (favoritePos == 0) {
            return FavoritePageFragment()
        }

        if (feedIndex >= 0 && feedIndex < feeds.size) {
            val label = feeds[feedIndex]

            return FeedPageFragment.newInstance(label.name, label)
        }

        if (eventIndex >= 0 && eventIndex < events.size) {
            val label = events[eventIndex]

            return PosterLabelPageFragment.newInstance(label.name, label)
        }

        if (labelIndex >= 0 && labelIndex < labels.size) {
            val label = labels[labelIndex]

            return ItemLabelPageFragment.newInstance(label.name, label)
        }

        // Past all the lists, offset 0 is the event page and any later offset falls back to the
        // ranking page.
        return when {
            eventPagePos == 0 -> EventPageFragment()
            eventPagePos == 1 -> RankingPageFragment.newInstance(feeds)
            else -> RankingPageFragment.newInstance(feeds)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {

        val favoritePos = position - 1
        val feedIndex = favoritePos - 1
        val eventIndex = feedIndex - feeds.size
        val labelIndex = eventIndex - events.size
        val eventPagePos = labelIndex - labels.size

        if (position == 0) {
            return activity.getString(R.string.home)
        }

        if (favoritePos == 0) {
            return activity.getString(R.string.favorite)
        }

        if (feedIndex >= 0 && feedIndex < feeds.size) {
            return feeds[feedIndex].name
        }

        if (eventIndex >= 0 && eventIndex < events.size) {
            return events[eventIndex].name
        }

        if (labelIndex >= 0 && labelIndex < labels.size) {
            val label = labels[labelIndex]

            return activity.getString(R.string.hash_with, label.name)
        }

        if (eventPagePos == 0) {
            return activity.getString(R.string.event)
        }

        // Titles exist only up to the ranking position; any later position gets null.
        return if (eventPagePos == 1) activity.getString(R.string.ranking) else null
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // A non-zero pixel offset means the page is moving, so a feed page hides its buttons for
        // the length of the swipe.
        if (positionOffsetPixels != 0) {
            // instantiateItem returns the fragment already held for this position, or creates it.
            val page = instantiateItem(viewPager, position)
            if (page is AbstractFeedPageFragment) {
                page.hideButtons()
            }
        }
    }

    override fun onPageSelected(position: Int) {

        if (count > 1) {
            savePage(position)
        }

        val fragment = instantiateItem(viewPager, position) as Fragment
        // Kept so that onPageScrollStateChanged can toggle the buttons of the selected page. It
        // stays null until a page is first selected, and until then scroll-state changes do
        // nothing.
        currentFragment = fragment
        (fragment as? MainPageFragment)?.onSelected()
        with (currentFragment) {
            when (this) {
                is FeedPageFragment -> {
                    TrackUtil(activity).screen("特設フィードタブ(${getPageTitle(position)})")
                }
                is PosterLabelPageFragment -> {
                    TrackUtil(activity).screen("イベント開催中フィード(${getPageTitle(position)})")
                }
                is ItemLabelPageFragment -> {
                    TrackUtil(activity).screen("アイテムラベルで絞りこまれたフィード(${getPageTitle(position)})")
                }
                is FavoritePageFragment -> {
                    TrackUtil(activity).screen("お気に入りフィードタブ")
                }
                is RankingPageFragment -> {
                    TrackUtil(activity).screen("ランキングタブ")
                }
                is ArticlePageFragment -> {
                    TrackUtil(activity).screen("コラムフィード")
                }
                is EventPageFragment -> {
                    TrackUtil(activity).screen("イベント一覧（開催中・開催予定）")
                }
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

        // Buttons reappear when the pager comes to rest and hide as soon as the user starts
        // dragging. The settling state leaves them as they are.
        when (val current = currentFragment) {
            is MainPageFragment -> when (state) {
                ViewPager.SCROLL_STATE_IDLE -> current.showButtons()
                ViewPager.SCROLL_STATE_DRAGGING -> current.hideButtons()
                else -> { /* no action */
                }
            }
        }
    }

    private fun savePage(page: Int) {
        with(PreferenceManager.getDefaultSharedPreferences(activity).edit()) {
            putInt(SAVED_PAGE, page)
            apply()
        }
    }

    /**
     * The saved tab can be read only once, because it is removed as it is returned; a second call
     * gets 0. The value is clamped to the last position in case there are fewer tabs now than when
     * it was saved, so a saved 12 with a count of 10 gives 9.
     */
    fun getSavedPage(): Int {
        with(PreferenceManager.getDefaultSharedPreferences(activity)) {
            val page = getInt(SAVED_PAGE, 0)
            this.edit().run {
                remove(SAVED_PAGE)
                apply()
            }
            return min(page, count - 1)
        }
    }

    /**
     * Maps an item label id to its tab position, or -1 when it is absent. Unlike getEventTab, it
     * has no fallback.
     */
    fun findItemLabel(labelId: Long): Int {
        for (i in labels.indices) {
            if (labels[i].id == labelId) {
                return 2 + i + feeds.size + events.size
            }
        }
        return -1
    }

    /**
     * Feeds start right after home and favorites, so index i is position 2 + i; -1 when the id is
     * absent.
     */
    fun findCategoryFeed(categoryId: Long): Int {
        for (i in feeds.indices) {
            if (feeds[i].id == categoryId) {
                return 2 + i
            }
        }
        return -1
    }

    companion object {
        private const val SAVED_PAGE = "MainPagerAdapter_SAVED_PAGE"
    }
}
