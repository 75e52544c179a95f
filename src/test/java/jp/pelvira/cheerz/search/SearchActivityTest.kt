/*
 * Tests SearchActivity on the catalogue loaded by a sign-in with daily init. Before each test the
 * screen is built, and the test waits until its SearchAdapter has rows. Browsing shows two
 * sections, and select_artist widens the list to four rows. Typing a romanized name, a kana name,
 * a surname or a unit name filters the list, and an empty section shows a no-results row. An
 * artist row opens ArtistPageActivity, while a unit row and the first limited-content entry open
 * ArtistActivity. The second test checks that the section headers count hits but not no-results
 * rows.
 */
package jp.pelvira.cheerz.search

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SearchActivity
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var activity: SearchActivity
    /**
     * These are getters, so each use looks up the list and adapter as they are at that moment.
     */
    private val list get() = activity.findViewById<StickyListHeadersListView>(R.id.list_view)
    private val adapter get() = list.adapter as SearchActivity.SearchAdapter

    /** The search screen after the start-up's daily init, once its catalogue is listed. */
    @Before
    fun open() {
        signIn(dailyInit = true)
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        await { adapter.count > 0 }
    }

    @Test
    fun theCatalogueFilteredByNameReadingAndSearchWordsOpensArtistsUnitsAndCollaborations() {
        // Each row is built from scratch with no convertView, and its first text is taken as its
        // name.
        fun rows() = (0 until adapter.count).map { adapter.getView(it, null, list) }
        fun names() = rows().map { it.texts().first() }
        assertEquals(listOf("ぱるびら", "ソロ"), names())
        activity.findViewById<View>(R.id.select_artist).performClick()
        assertEquals(4, adapter.count)

        val searchText = activity.findViewById<EditText>(R.id.search_text)
        val browsed = adapter.getView(0, null, list)
        searchText.setText("hikari")
        // Each result has two sections, units then artists. For hikari the unit section is empty,
        // so it shows the no-results row above 星野ひかり.
        await { names() == listOf("該当する結果がありません", "星野ひかり") }
        // browsed, a row built before filtering, is passed back as convertView. This checks that a
        // recycled row still shows the arrow for the artist hit.
        val arrow = adapter.getView(1, browsed, list).findViewById<View>(R.id.arrow_next)
        assertEquals(View.VISIBLE, arrow.visibility)
        rows()[1].performClick()
        nextStarted().let {
            assertEquals(ArtistPageActivity::class.java.name, it.component?.className)
            assertEquals(1L, it.getLongExtra("POSTER_ID", 0))
        }
        searchText.setText("みお")
        await { names() == listOf("該当する結果がありません", "白石みお") }
        searchText.setText("月島")
        await { names() == listOf("該当する結果がありません", "月島りな") }
        searchText.setText("ぱるびら")
        await { names() == listOf("ぱるびら", "該当する結果がありません") }
        rows()[0].performClick()
        nextStarted().let {
            assertEquals(ArtistActivity::class.java.name, it.component?.className)
            // The unit ぱるびら opens ArtistActivity with POSTER_ID 11.
            assertEquals(11L, it.getLongExtra("POSTER_ID", 0))
        }

        val limited = activity.findViewById<LinearLayout>(R.id.limited_contents_container)
        assertEquals("春コラボ 限定コンテンツ", limited.texts().first())
        limited.getChildAt(0).performClick()
        assertEquals(ArtistActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun theResultHeadersCountTheHitsButNotTheNoResultRows() {
        activity.findViewById<EditText>(R.id.search_text).setText("ひかり")
        // The test waits for the artist row to be poster 1, not just for two rows. Browsing
        // already showed two rows, so a count of 2 alone could pass before the query is applied.
        await { adapter.count == 2 && adapter.getItem(1).posterId == 1L }
        // The headers at positions 0 and 1 read zero units and one artist, even though both
        // sections show one row.
        assertEquals(listOf("ユニット（0）", "アーティスト（1）"), (0..1).map { adapter.getHeaderView(it, null, list).texts().first() })
    }
}
