/*
 * Drives ArtistActivity through its start helpers under Robolectric, checking each page's content
 * and the intents its clicks launch. open starts a page from caller(), takes the started
 * ArtistActivity and waits until every given text shows; nextStarted then reads the intent the
 * last click launched. The first test signs in with the profile loaded and visits the detail,
 * result, unit, member, favourites and collaboration pages in one run, so the favourite removal on
 * the detail page comes before the favourites page, which must then not list that artist. The
 * second test rebuilds a member page by recreating the activity.
 */
package jp.pelvira.cheerz.artist

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.shows
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.ThanksMessagesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class ArtistActivityTest {
    /**
     * Every text in shown must be on screen before the activity is returned, so callers can click
     * views that fill in asynchronously; with no texts, all is true at once and the activity comes
     * back straight away.
     */
    private fun open(start: (Activity) -> Unit, vararg shown: String): Activity {
        start(caller())
        return started<ArtistActivity>().also { a -> await { shown.all { shows(a, it) } } }
    }

    private fun list(a: Activity) = a.findViewById<ListView>(R.id.list_view)

    @Test
    fun detailResultUnitMembersFavouritesAndCollaboration() {
        signIn(loadProfile = true)
        val detail = open({ ArtistActivity.startDetailPage(it, 1) }, "ぱるびらのリーダーです。", "A型", "東京都", "ぱるびら")
        // The first link of artist 1 opens its blog web page; the launched intent's data is built
        // from BackendStandin.BASE_URL.
        detail.findViewById<ViewGroup>(R.id.link_layout).getChildAt(0).performClick()
        assertEquals(BackendStandin.BASE_URL + "/web/blog/hikari", nextStarted().dataString)
        detail.findViewById<ViewGroup>(R.id.youtube_frame).getChildAt(0).findViewById<View>(R.id.thumbnail_image).performClick()
        assertEquals(BackendStandin.BASE_URL + "/web/youtube/hikari", nextStarted().dataString)
        val thanks = detail.findViewById<View>(R.id.thanks_button)
        await { thanks.isEnabled }
        thanks.performClick()
        await { (detail as FragmentActivity).supportFragmentManager.fragments.any { it is ThanksMessagesFragment } }
        // The click toggles the favourite: afterwards the add icon shows and id 1 is gone from the
        // user's favorites in the backend state, so this was a removal.
        detail.findViewById<View>(R.id.favorite_button).performClick()
        await { detail.findViewById<View>(R.id.favorite_add).visibility == View.VISIBLE }
        assertFalse(1L in BackendStandin.user("cz0000000001")!!.favorites)
        // A removal brings no thanks popup.
        assertFalse((detail as FragmentActivity).supportFragmentManager.fragments.any { it is ThanksMessageFragment })
        detail.findViewById<View>(R.id.result_button).performClick()
        // The result button opens another ArtistActivity, which is waited on by two texts from the
        // ranking result.
        started<ArtistActivity>().also { a -> await { shows(a, "デイリー1位") && shows(a, "2回") } }

        val unit = open({ ArtistActivity.startUnitPage(it, 11) }, "ぱるびら", "星野ひかり", "月島りな", "ボイス付きです。30CHEERで聞けます")
        unit.findViewById<ViewGroup>(R.id.member_layout).getChildAt(1).performClick()
        // Member index 1 of unit 11 is poster 2; 0 is the default for a missing extra, so the
        // check also proves the extra was set.
        assertEquals(2L, nextStarted().getLongExtra("POSTER_ID", 0))

        val members = open({ ArtistActivity.startMemberPage(it, 11) }, "星野ひかり", "月島りな")
        // The member page of the same unit is a ListView, and position 1 opens the same poster 2
        // as the unit page's second member.
        list(members).performItemClick(null, 1, 1)
        assertEquals(2L, nextStarted().getLongExtra("POSTER_ID", 0))

        val favourites = open({ ArtistActivity.startFavorites(it) }, "白石みお")
        assertFalse(shows(favourites, "星野ひかり"))
        // Position 0 of the favourites list opens poster 3.
        list(favourites).performItemClick(list(favourites).getChildAt(0), 0, 0)
        assertEquals(3L, nextStarted().getLongExtra("POSTER_ID", 0))

        val collabo = open({ ArtistActivity.startCollaboration(it, 4, "春コラボ") }, "春コラボ エントリー", "星野ひかり", "白石みお")
        // The supporter button of the first entry loads the fan ranking into this same screen,
        // which is why the fan name is awaited on collabo itself.
        list(collabo).getChildAt(0).findViewById<View>(R.id.supporter_button).performClick()
        await { shows(collabo, "ファンA") }
        assertTrue(shows(collabo, "春コラボ ファンランキング"))
    }

    /** A configuration change, such as a rotation, rebuilds the screen: the restored page is not added again. */
    @Test
    fun aRebuiltScreenKeepsOnePage() {
        signIn()
        ArtistActivity.startMemberPage(caller(), 11)
        val screen = Robolectric.buildActivity(ArtistActivity::class.java, nextStarted()).setup().recreate()
        // Counting fragments by container id catches a second page added on top of the one the
        // fragment manager restored.
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it.id == R.id.fragment_container })
    }
}
