package jp.pelvira.cheerz

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.artist.SupportListActivity
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.ec.EcPurchaseHistoryActivity
import jp.pelvira.cheerz.editpage.EditActivity
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.feed.FeedActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.livestream.LiveListActivity
import jp.pelvira.cheerz.messagebox.MessageBoxActivity
import jp.pelvira.cheerz.stats.CheerCountsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun standin() = resetStandin()

    @Test
    fun theDrawerShowsTheUserAndTheCampaignAndOpensEachScreen() {
        val main = startMain()
        main.awaitTabs()
        // The drawer is a fragment; requireView throws if its view has not been created.
        val drawer = main.supportFragmentManager.findFragmentById(R.id.navigation_drawer)!!.requireView()
        assertEquals("ちあ子", drawer.findViewById<TextView>(R.id.name_text).text.toString())
        // The seed user is level 3, formatted with the app's own string resource so the check
        // follows its wording.
        assertEquals(main.getString(R.string.level_n, 3), drawer.findViewById<TextView>(R.id.level_text).text.toString())
        // The seed's limited point sale runs, so the badge check shows the campaign mark.
        await { drawer.findViewById<View>(R.id.campaign_mark).visibility == View.VISIBLE }
        // Each row click should start exactly one screen; awaitStarted consumes that intent, so
        // the next row's check sees only its own start.
        mapOf(R.id.message_box_row to MessageBoxActivity::class.java, R.id.cheered_row to FeedActivity::class.java,
                R.id.favorite_row to ArtistActivity::class.java, R.id.support_row to SupportListActivity::class.java,
                R.id.results_row to CheerCountsActivity::class.java, R.id.profile_row to EditActivity::class.java,
                R.id.ec_purchase_history_row to EcPurchaseHistoryActivity::class.java,
                R.id.purchase_row to GPBLBillingActivity::class.java, R.id.information_row to NotificationActivity::class.java,
                R.id.setting_row to SettingActivity::class.java
        ).forEach { (row, screen) ->
            drawer.findViewById<View>(row).performClick()
            assertEquals(screen.name, main.awaitStarted())
        }
    }

    @Test
    fun deepLinksOpenTheirTabOrScreen() {
        // These links select a tab instead of starting a screen; the link is passed as the
        // assertion message so a failure names it.
        mapOf("favorite" to "お気に入り", "feed/2" to "グラビア", "filter/label/501" to "#おはようチアー").forEach { (link, tab) ->
            val main = startMain(view(link))
            val tabs = main.awaitTabs()
            // Compares the title of the page the pager lands on with the expected tab name.
            assertEquals(link, tab, tabs.getPageTitle(main.pager.currentItem))
        }
        // These links open a screen on top of the tabs, so the test waits for the tabs and then
        // reads the started activity.
        mapOf("artist/1" to ArtistPageActivity::class.java, "item/101" to ItemActivity::class.java,
                "streaming" to LiveListActivity::class.java, "ranking/today" to ArtistRankingActivity::class.java,
                "ranking/category/4" to ArtistActivity::class.java, "unit/11" to ArtistActivity::class.java,
                "filter/event/1001" to EventActivity::class.java
        ).forEach { (link, screen) ->
            val main = startMain(view(link))
            main.awaitTabs()
            assertEquals(link, screen.name, main.awaitStarted())
        }
    }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse("cheerz://$link"))

    @Test
    fun theCollaborationLinkNamesItsCategoryInTheListHeader() {
        val main = startMain(view("ranking/category/4"))
        main.awaitTabs()
        // peek leaves the intent queued, so started can consume it and build ArtistActivity from
        // it.
        await { shadowOf(main).peekNextStartedActivity() != null }
        val collabo = started<ArtistActivity>(shadowOf(main).nextStartedActivity)
        // The built list screen should show the category's entry header text.
        await { shows(collabo, "春コラボ エントリー") }
    }

    @Test
    fun theSearchButtonAndTheLiveStripOpenTheirScreens() {
        val main = startMain()
        main.awaitTabs()
        main.findViewById<View>(R.id.artist_search_button).performClick()
        // The search button is checked first, so its intent is consumed before the strip's.
        assertEquals(SearchActivity::class.java.name, main.awaitStarted())
        // Item 106 is live: the strip names its artist.
        val strip = main.findViewById<TextView>(R.id.cheerst_text)
        // Waits until the strip is shown before reading its text.
        await { strip.isShown }
        // The expected text nests now_streaming with the artist's name inside
        // get_point_by_cheerst.
        assertEquals(main.getString(R.string.get_point_by_cheerst, main.getString(R.string.now_streaming, "月島りな")),
                strip.text.toString())
        strip.performClick()
        assertEquals(LiveListActivity::class.java.name, main.awaitStarted())
    }
}
