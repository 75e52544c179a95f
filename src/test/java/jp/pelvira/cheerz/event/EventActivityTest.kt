/*
 * Tests that EventActivity picks its fragment from the event found for the label id: 1001 ranking,
 * 1002 present, 1003 audition and 1001 again, with the clock moved back, as an announcement. An
 * unknown id closes the screen. open starts the screen as a caller would and takes the started
 * activity. fragment<T>() waits until a fragment of that type is attached and returns it. The last
 * test sends a second event to the running screen and then recreates it.
 */
package jp.pelvira.cheerz.event

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.artist.FanRankingActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class EventActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        signIn(dailyInit = true)
    }

    private fun open(labelId: Long): EventActivity {
        EventActivity.start(caller(), labelId)
        return started()
    }

    private inline fun <reified T> EventActivity.fragment(): T {
        // T is reified so the `is T` check works at run time; the wait is needed because the
        // fragment is added only after the event loads.
        await { supportFragmentManager.fragments.any { it is T } }
        return supportFragmentManager.fragments.first { it is T } as T
    }

    @Test
    fun aRankingEventShowsItsPostersRankingAndFeedAndLeadsToArtistRankingAndSharing() {
        val activity = open(1001)
        activity.fragment<RankingEventFragment>()
        val feed = activity.findViewById<FeedView>(R.id.feed_view)
        // The feed items and the header are filled separately, so the test waits for both before
        // reading the header.
        await { feed.items.isNotEmpty() && feed.getHeaderLayout().texts().contains("星野ひかり") }
        val header = feed.getHeaderLayout()
        assertTrue(header.texts().contains("期間中のCHEER数で上位3名がステージに立てます。"))
        // Only some items are in the event's feed: 101 is there and 107 is not.
        assertTrue(feed.items.any { it.itemId == 101L } && feed.items.none { it.itemId == 107L })

        // The first icon in the header opens the artist page of poster 1.
        header.findViewById<ViewGroup>(R.id.icon_layout).getChildAt(0).performClick()
        nextStarted().let {
            assertEquals(ArtistPageActivity::class.java.name, it.component?.className)
            assertEquals(1L, it.getLongExtra("POSTER_ID", 0))
        }
        header.findViewById<View>(R.id.ranking_button).performClick()
        nextStarted().let {
            assertEquals(ArtistRankingActivity::class.java.name, it.component?.className)
            assertEquals(1001L, it.getLongExtra("LABEL_ID", 0))
        }
        activity.findViewById<View>(R.id.share_button).performClick()
        nextStarted().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("春のチアフェス開催中！"))
            // The share text ends with the event's web path, built from label id 1001.
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/web/event/1001"))
        }
    }

    @Test
    fun presentAuditionAndAnnouncedEventsGetTheirOwnViewsAndAnUnknownOneCloses() {
        val present = open(1002)
        present.fragment<PresentEventFragment>()
        val list = present.findViewById<ListView>(R.id.list_view)
        await { list.adapter != null }
        // Position headerViewsCount is the first data row, past any header rows in the adapter.
        val row = list.adapter.getView(list.headerViewsCount, null, list)
        assertTrue(row.texts().contains("星野ひかり"))
        row.performClick()
        assertEquals(FanRankingActivity::class.java.name, nextStarted().component?.className)

        val audition = open(1003)
        audition.fragment<AuditionEventFragment>()
        val feed = audition.findViewById<FeedView>(R.id.feed_view)
        await { feed.items.isNotEmpty() }
        assertEquals(listOf(104L), feed.items.map { it.itemId })

        val unknown = open(9999)
        // For an event id that does not exist the screen finishes on its own.
        await { unknown.isFinishing }

        // Moving the clock offset back by four days, in seconds, puts the ranking event 1001 in
        // its announcement phase.
        synchronized(BackendStandin.state) { BackendStandin.state.clockOffset = -4 * 86400 }
        val announce = open(1001)
        announce.fragment<EventAnnounceFragment>()
        val grid = announce.findViewById<ListView>(R.id.grid_view)
        await { grid.adapter != null }
        assertTrue(grid.adapter.getView(grid.headerViewsCount, null, grid).texts().contains("星野ひかり"))
    }

    @Test
    fun anEventSentToTheOpenScreenTakesThePlaceOfTheShownOne() {
        // Builds the same LABEL_ID intent that start would send.
        fun label(id: Long) = Intent(app, EventActivity::class.java).putExtra("LABEL_ID", id)
        val screen = Robolectric.buildActivity(EventActivity::class.java, label(1001)).setup()
        screen.get().fragment<RankingEventFragment>()
        // The second event arrives through newIntent on the running screen, not as a new activity.
        screen.newIntent(label(1002))
        screen.get().fragment<PresentEventFragment>()
        // Only fragments in the event container count, so other attached fragments do not affect
        // the comparison.
        fun shown() = screen.get().supportFragmentManager.fragments.filter { it.id == R.id.fragment_container }
        assertEquals(listOf(PresentEventFragment::class.java), shown().map { it.javaClass })
        // A recreation loads the screen's first event again, in place of the restored one.
        screen.recreate().get().fragment<RankingEventFragment>()
        assertEquals(listOf(RankingEventFragment::class.java), shown().map { it.javaClass })
    }
}
