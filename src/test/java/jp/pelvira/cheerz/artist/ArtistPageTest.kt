/*
 * Exercises ArtistPageActivity for a signed-in user with a loaded profile: its profile, unit link,
 * favourite toggle, and the overflow menu's report and block actions. menu opens the popup from
 * the artist_ugc view and fires an item by id through Robolectric's latest popup menu. user reads
 * cz0000000001 from the backend state on every access, so checks see changes the screen made. The
 * second test delivers a new intent to a live page to show that a report targets the artist shown
 * last, not the one the page was created for.
 */
package jp.pelvira.cheerz.artist

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.info.ReportArtistActivity
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.shows
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class ArtistPageTest {
    private val user get() = BackendStandin.user("cz0000000001")!!

    @Before
    fun setUp() {
        signIn(loadProfile = true)
    }

    /**
     * The popup exists only after the click, so getLatestPopupMenu must come second.
     */
    private fun menu(page: android.app.Activity, id: Int) {
        page.findViewById<View>(R.id.artist_ugc).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    }

    @Test
    fun profileFeedFavouriteGroupReportAndBlock() {
        ArtistPageActivity.start(caller(), 2)
        val page = started<ArtistPageActivity>()
        await { shows(page, "月島りな") && shows(page, "ボイス付きです。30CHEERで聞けます") }
        // For artist 2 the header's supporter tab is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.scroll_header).findViewById<View>(R.id.supporter_button).visibility)

        page.findViewById<ViewGroup>(R.id.unit_layout).getChildAt(0).performClick()
        // The first unit link opens ArtistActivity; only the component is checked, not its extras.
        assertEquals(ArtistActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        page.findViewById<View>(R.id.favorite_button).performClick()
        // The favourite is checked in the backend user's favorites rather than in the view, and
        // polled because the request completes asynchronously.
        await { 2L in user.favorites }

        menu(page, R.id.menu_report)
        val report = started<ReportArtistActivity>()
        val reasons = report.findViewById<Spinner>(R.id.main_text)
        // The reason spinner fills asynchronously; once it holds four entries, index 1 is chosen,
        // and its text is what the backend records as main_text.
        await { reasons.adapter.count == 4 }
        reasons.setSelection(1)
        report.findViewById<EditText>(R.id.sub_text).setText("別人です")
        report.findViewById<View>(R.id.submit_button).performClick()
        await { BackendStandin.state.posterReports.any { it["poster_id"] == 2L && it["main_text"] == "なりすまし" } }

        // Blocking covers the page with blockOverlay and leaves poster 2 as the user's only block.
        menu(page, R.id.menu_block)
        await { page.findViewById<View>(R.id.blockOverlay).visibility == View.VISIBLE }
        assertEquals(setOf(2L), user.blocks)
        ArtistPageActivity.start(caller(), 2)
        val again = started<ArtistPageActivity>()
        // A fresh page for the same artist shows the overlay again, so the block outlives the
        // first screen.
        await { again.findViewById<View>(R.id.blockOverlay).visibility == View.VISIBLE }
    }

    @Test
    fun aReportFromAnArtistOpenedOnTopTargetsThatArtist() {
        ArtistPageActivity.start(caller(), 2)
        // Built through the controller so that newIntent can later reach this same instance.
        val controller = Robolectric.buildActivity(ArtistPageActivity::class.java, nextStarted()).setup()
        val page = controller.get()
        await { shows(page, "月島りな") }
        ArtistPageActivity.start(page, 3)
        // The intent the page itself started is handed to the running instance instead of a new
        // activity, switching it from artist 2 to artist 3 in place.
        controller.newIntent(shadowOf(page).nextStartedActivity)
        await { shows(page, "白石みお") }
        menu(page, R.id.menu_report)
        // The report screen must get poster 3 from the current intent, not 2 from the intent the
        // page was created with.
        assertEquals(3L, shadowOf(page).nextStartedActivity.getLongExtra("POSTER_ID", 0))
    }
}
