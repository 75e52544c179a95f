/*
 * Covers two supporter flows: from the support list to an artist page opened on its supporter tab,
 * and joining as a supporter from an account that has no mail address yet. Both end by checking
 * that an ACTION_VIEW intent for artist 1's web support page is started. supporterTab reads the
 * tab button inside the page's scroll_header.
 */
package jp.pelvira.cheerz.artist

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.info.BeforeSupporterActivity
import jp.pelvira.cheerz.shows
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class SupportListTest {
    /**
     * The page every support action ends on, for artist 1.
     */
    private val supportUrl = "${BackendStandin.BASE_URL}/web/support/1"

    private fun supporterTab(page: Activity) = page.findViewById<View>(R.id.scroll_header).findViewById<View>(R.id.supporter_button)

    @Test
    fun aSupportedArtistOpensOnItsSupporterTab() {
        signIn(loadProfile = true)
        SupportListActivity.start(caller())
        val list = started<SupportListActivity>()
        val rows = list.findViewById<ListView>(R.id.list_view)
        await { shows(list, "ひかり推し会") }
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val page = started<ArtistPageActivity>()
        // Opened from the list, the page moves to pager item 2 and selects the supporter tab
        // without any click.
        await { page.findViewById<ViewPager>(R.id.view_pager).currentItem == 2 && supporterTab(page).isSelected }
        assertTrue(shows(page, "サポート内容を変更"))
        page.findViewById<View>(R.id.change_button).performClick()
        val browser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to supportUrl, browser.action to browser.dataString)
    }

    @Test
    fun joiningWithoutAMailAddressRegistersOneFirst() {
        // A newly named user has no mail address, so the support button first opens
        // BeforeSupporterActivity.
        signIn(newUserName = "ファンD")
        ArtistPageActivity.start(caller(), 1)
        val page = started<ArtistPageActivity>()
        // The tab appears only once the page has loaded, so the click waits for it.
        await { supporterTab(page).visibility == View.VISIBLE }
        supporterTab(page).performClick()
        page.findViewById<View>(R.id.support_button).performClick()
        val before = started<BeforeSupporterActivity>()
        before.findViewById<EditText>(R.id.mail_address_text).setText("fan-d@example.com")
        before.findViewById<EditText>(R.id.password_text).setText("pass1234")
        before.findViewById<EditText>(R.id.confirm_password_text).setText("pass1234")
        before.findViewById<View>(R.id.submit_button).performClick()
        await { before.isFinishing }
        // Registration finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(before).resultCode)
        // Robolectric does not route the result back by itself; receiveResult hands it to the page
        // as its activity result, after which the page opens the support page.
        shadowOf(page).receiveResult(before.intent, Activity.RESULT_OK, shadowOf(before).resultIntent)
        val browser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to supportUrl, browser.action to browser.dataString)
    }
}
