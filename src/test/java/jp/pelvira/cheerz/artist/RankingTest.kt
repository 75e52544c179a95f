/*
 * Walks ArtistRankingActivity through its term list, into an artist page and a fan ranking, then
 * checks FanRankingSummaryActivity and a fan ranking opened from its grid. Terms change by
 * clicking the label button and then a row of label_list, and each step waits for the new term's
 * label and a point value. The poster detail the summary needs is fetched straight from Backend.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import android.widget.GridView
import android.widget.ListView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.shows
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RankingTest {
    @Test
    fun rankingsStepTermsAndOpenArtistsAndFanRankings() {
        signIn(loadProfile = true)
        ArtistRankingActivity.start(caller(), Long.MIN_VALUE, 1, true, null)
        val ranking = started<ArtistRankingActivity>()
        await { shows(ranking, "今日") && shows(ranking, "70") }

        ranking.findViewById<View>(R.id.label_button).performClick()
        val terms = ranking.findViewById<ListView>(R.id.label_list)
        await { shows(ranking, "春のチアフェス") }
        // Row 3 switches the list to the 先月 term, whose shown score is 60.
        terms.performItemClick(null, 3, 3)
        await { shows(ranking, "先月") && shows(ranking, "60") }
        val row = ranking.findViewById<ListView>(R.id.list_view).getChildAt(0)
        row.findViewById<View>(R.id.artist_button).performClick()
        // The first row's artist button opens poster 1.
        assertEquals(1L, shadowOf(ranking).nextStartedActivity.getLongExtra("POSTER_ID", 0))
        row.findViewById<View>(R.id.supporter_button).performClick()
        // The fan ranking opens on the same term as the list it came from.
        started<FanRankingActivity>().also { fans -> await { shows(fans, "先月") && shows(fans, "ファンA") && shows(fans, "60") } }

        ranking.findViewById<View>(R.id.label_button).performClick()
        // Row 4 is the event term, shown as 春のチアフェス with 120.
        terms.performItemClick(null, 4, 4)
        await { shows(ranking, "春のチアフェス") && shows(ranking, "120") }

        // postersDetail is called directly on the test thread to get the poster object that
        // FanRankingSummaryActivity.start takes.
        val poster = Backend.sharedInstance(RuntimeEnvironment.getApplication()).postersDetail(1)
        FanRankingSummaryActivity.start(caller(), poster)
        val summary = started<FanRankingSummaryActivity>()
        await { shows(summary, "ウィークリー") && shows(summary, "90") }
        val grid = summary.findViewById<GridView>(R.id.grid_view)
        // Grid cell 1 opens the fan ranking for the weekly term.
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        started<FanRankingActivity>().also { fans -> await { shows(fans, "ウィークリー") && shows(fans, "ファンB") } }
    }
}
