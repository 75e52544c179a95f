/*
 * Tests the cheer statistics screen after extra cheers are added for user 1. The summary lists
 * per-artist totals and recent results, and each row opens the artist page. more_results brings up
 * a full list of rank records. more_counts brings up per-artist totals followed by a total row,
 * and the first list is popped off the back stack before the second is opened.
 */
package jp.pelvira.cheerz.stats

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin
import standin.backend.Cheer

@RunWith(RobolectricTestRunner::class)
class CheerCountsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun summaryRecordsAndCheersPerArtistEachOpeningTheArtist() {
        signIn()
        // Top supporter of 白石みお on five past days, and of 月島りな once: six records at least.
        synchronized(BackendStandin.state) {
            val s = BackendStandin.state
            // s.now() counts seconds, 86400 to a day. Five cheers of 5 each, from 3 to 7 days
            // back, give the 25 expected for poster 3. One cheer of 3 for poster 2, nine days
            // back, is added as well.
            for (d in 3L..7L) s.cheers += Cheer(1, 104, 3, 5, s.now() - d * 86400, false)
            s.cheers += Cheer(1, 103, 2, 3, s.now() - 9 * 86400, false)
        }
        CheerCountsActivity.start(caller())
        val stats = started<CheerCountsActivity>()
        val counts = stats.findViewById<ViewGroup>(R.id.counts_layout)
        val results = stats.findViewById<ViewGroup>(R.id.results_layout)
        await { counts.childCount > 0 }
        // three artists, each row followed by its line
        assertEquals(6, counts.childCount)
        assertEquals("白石みお", counts.getChildAt(0).text(R.id.name_text))
        assertEquals("25", counts.getChildAt(0).text(R.id.cheer_count))
        // The summary shows five result rows, and the full list is opened below.
        assertEquals(5, results.childCount)
        counts.getChildAt(0).performClick()
        assertEquals(3L, started<ArtistPageActivity>().intent.getLongExtra("POSTER_ID", 0))

        stats.findViewById<View>(R.id.more_results).performClick()
        await { stats.findViewById<ListView>(R.id.list_view)?.adapter != null }
        val records = stats.findViewById<ListView>(R.id.list_view)
        // There must be at least six records, from the six days added above plus any already in
        // the seed.
        assert(records.adapter.count >= 6)
        shadowOf(records).populateItems()
        val record = records.getChildAt(0)
        assertEquals(true, record.text(R.id.caption_text).endsWith("位になりました"))
        record.findViewById<View>(R.id.name_text).performClick()
        started<ArtistPageActivity>()

        // Pops the records list so that more_counts can be reached again.
        stats.supportFragmentManager.popBackStackImmediate()
        stats.findViewById<View>(R.id.more_counts).performClick()
        await { stats.findViewById<ListView>(R.id.counts_list)?.adapter != null }
        val perArtist = stats.findViewById<ListView>(R.id.counts_list)
        // Three artists, plus one total row at the end.
        assertEquals(3 + 1, perArtist.adapter.count)
        shadowOf(perArtist).populateItems()
        // The total row shows 25 + 10 + 3 = 38, formatted with n_cheer.
        assertEquals(app.getString(R.string.n_cheer, 25 + 10 + 3), perArtist.getChildAt(3).text(R.id.total_count))
        // Row 2 holds the artist with the smallest total, poster 2.
        perArtist.getChildAt(2).performClick()
        assertEquals(2L, started<ArtistPageActivity>().intent.getLongExtra("POSTER_ID", 0))
    }
}
