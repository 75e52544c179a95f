package jp.pelvira.cheerz.mainpages

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SEED_UID
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.awaitStarted
import jp.pelvira.cheerz.awaitTabs
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.resetStandin
import jp.pelvira.cheerz.selectTab
import jp.pelvira.cheerz.startMain
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandin
import standin.backend.Item
import standin.backend.Zap

@RunWith(RobolectricTestRunner::class)
class MainPagesTest {
    @Before
    fun standin() = resetStandin()

    @Test
    fun homeShowsItsSectionsAndClaimsTheBonus() {
        val s = BackendStandin.state
        // Adds a zap dated today, so the home bonus offers 1 point.
        synchronized(s) { s.zaps += Zap(1, 2, s.day()) }
        val main = startMain()
        main.awaitTabs()
        val home = main.supportFragmentManager.fragments.single { it.javaClass == HomePageFragment::class.java }.requireView()
        val bonus = home.findViewById<TextView>(R.id.bonus_receive_button)
        await { bonus.text.toString() == main.getString(R.string.receive_points, 1) }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_banner_panel).visibility)
        assertEquals("春のチアフェス", home.findViewById<View>(R.id.event_0).findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals("星野ひかり", home.findViewById<View>(R.id.trend_0_0).findViewById<TextView>(R.id.name_text).text.toString())
        assertEquals("青葉ゆい", home.findViewById<View>(R.id.newbie_0_0).findViewById<TextView>(R.id.name_text).text.toString())
        assertEquals(main.getString(R.string.message_received, s.unreadCount(s.userByUid(SEED_UID)!!)),
                home.findViewById<TextView>(R.id.message_count_text).text.toString())
        assertEquals(true, home.findViewById<ViewGroup>(R.id.article_container).childCount > 0)

        val points = BackendStandin.user(SEED_UID)!!.points
        bonus.performClick()
        await { bonus.text.toString() == main.getString(R.string.received_points) }
        assertEquals(main.getString(R.string.got_point, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(points + 1, BackendStandin.user(SEED_UID)!!.points)
    }

    @Test
    fun aFeedTabPagesAndRefreshesItsItemsShowsItsPickupsAndFiltersVoices() {
        val s = BackendStandin.state
        val older = s.items.getValue(102).postedAt
        // Adds 25 items posted 1 to 25 hours before item 102, so they sort after the seeded items.
        // For example, item 2001 is 1 hour older and item 2025 is 25 hours older.
        synchronized(s) { for (i in 1..25L) post(2000 + i, older - i * 3600) }
        val main = startMain()
        main.awaitTabs()
        main.selectTab("アイドル")
        val page = main.supportFragmentManager.fragments.filterIsInstance<FeedPageFragment>().first { it.category.id == 1L }
        val feed = page.requireView().findViewById<FeedView>(R.id.grid_view)
        // The first page holds 20 items. Scrolling far down loads a second page, bringing the
        // total to 30.
        await { feed.items.size == 20 }
        assertEquals(listOf(106L, 101, 103, 105, 102), feed.items.take(5).map { it.itemId })
        feed.scrollBy(0, 100_000)
        await { feed.items.size == 30 }

        synchronized(s) { post(3000, s.now()) }
        // What a pull down ends in (the spinner's animation, which ends the gesture, doesn't run here).
        val refresh = page.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { feed.items.first().itemId == 3000L }

        val pickups = page.requireView().findViewById<ViewGroup>(R.id.pickup_layout)
        // The page has two pickups. The second one opens ArtistRankingActivity.
        await { pickups.childCount == 2 }
        pickups.getChildAt(1).performClick()
        assertEquals(ArtistRankingActivity::class.java.name, main.awaitStarted())

        page.requireView().findViewById<View>(R.id.voice_button).performClick()
        // The voice filter leaves only item 103.
        await { feed.items.map { it.itemId } == listOf(103L) }
    }

    @Test
    fun theFavouriteRankingAndEventTabsShowTheirLists() {
        val main = startMain()
        main.awaitTabs()
        main.selectTab("お気に入り")
        val favorites = main.supportFragmentManager.fragments.filterIsInstance<FavoritePageFragment>().single().requireView()
        val feed = favorites.findViewById<FeedView>(R.id.grid_view)
        await { feed.items.isNotEmpty() }
        assertEquals(listOf(101L, 104, 105, 102, 108), feed.items.map { it.itemId })

        main.selectTab("ランキング")
        val ranking = main.supportFragmentManager.fragments.filterIsInstance<RankingPageFragment>().single().requireView()
        val rows = ranking.findViewById<ListView>(R.id.ranking_list)
        // Four ranking rows at first. Choosing グラビア narrows them to three.
        await { rows.adapter?.count == 4 }
        ranking.withText("グラビア").performClick()
        await { rows.adapter?.count == 3 }

        main.selectTab("イベント")
        val events = main.supportFragmentManager.fragments.filterIsInstance<EventPageFragment>().single().requireView()
        val doing = events.findViewById<ListView>(R.id.doing_event_list)
        await { doing.adapter.count == 1 + 2 }
        // The ranking event's top 3 get trophies, not rank numbers, and the user's favourites are marked.
        val icons = doing.adapter.getView(2, null, doing).findViewById<View>(R.id.ranking_icon_layout)
        // The row at position 2 shows the top three names.
        assertEquals(listOf("星野ひかり", "月島りな", "白石みお"), icons.texts())
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.ranking_icon_layout_0, R.id.ranking_icon_layout_1,
                R.id.ranking_icon_layout_2).map { icons.findViewById<View>(it).findViewById<View>(R.id.favorite_icon).visibility })
        // Switching to finished events shows exactly one entry.
        events.findViewById<View>(R.id.select_done).performClick()
        await { events.findViewById<ListView>(R.id.done_event_list).adapter.count == 1 }
    }

    private fun post(id: Long, at: Long) = BackendStandin.state.let { s ->
        val b = s.items.getValue(102)
        s.items[id] = Item(id, b.posterId, 1, "", b.image, b.thumb, b.blur, 640, 640, at, 0, 0, false, 0, 0, emptyList(), null, null, "")
    }

    /**
     * single() throws unless exactly one view carries the text.
     */
    private fun View.withText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}
