/*
 * Tests the article list and the article screen against BackendStandin data: paying points for a
 * charged article, a pay dialog that outlives a recreation, a limited-time free article, a
 * trailer, and a shortage of points that leads to billing. article() takes the ArticleActivity
 * that was last started, and shown() gathers every text under its scroll view. payDialog taps the
 * point button and waits for the dialog. Points are always read from the backend user, before and
 * after an action.
 */
package jp.pelvira.cheerz.article

import android.app.Dialog
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.lib.LoadMoreAdapter
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {
    /**
     * The seed user, whose point balance is checked on the backend.
     */
    private val uid = "cz0000000001"

    private fun article(): ArticleActivity = started()

    private fun ArticleActivity.shown(): List<String> = findViewById<View>(R.id.scroll_view).texts()

    private fun payDialog(activity: ArticleActivity): Dialog {
        activity.findViewById<View>(R.id.point_button).performClick()
        // The dialog appears asynchronously; waiting for a latest dialog that holds a pay button
        // makes sure the point dialog is returned and not an older one.
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pay_button) != null }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aChargedArticleFromTheListIsPaidWithPointsAndTheListKnowsIt() {
        signIn(dailyInit = true)
        ArticleListActivity.start(caller())
        val list = started<ArticleListActivity>()
        val listView = list.findViewById<ListView>(R.id.list_view)
        @Suppress("UNCHECKED_CAST")
        val articles = (listView.adapter as HeaderViewListAdapter).wrappedAdapter as LoadMoreAdapter<MediaArticle>
        await { articles.items.isNotEmpty() }
        assertEquals(listOf(2L, 3L, 1L), articles.items.map { it.articleId })
        assertTrue(listView.getChildAt(0).texts().contains("話題: 初ワンマン決定"))

        // With the item order 2, 3, 1, position 1 builds the row of article 3, and clicking that
        // row opens it.
        articles.getView(1, null, listView).performClick()
        val activity = article()
        assertTrue(activity.shown().contains("白石みお 撮り下ろしグラビア"))
        // The body text stays hidden until the article has been paid for.
        assertFalse(activity.shown().contains("海辺での撮影でした。"))
        val before = BackendStandin.user(uid)!!.points
        val dialog = payDialog(activity)
        // A hidden buy button means the balance is enough to pay with points.
        assertTrue(dialog.findViewById<View>(R.id.buy_button).visibility != View.VISIBLE)
        dialog.findViewById<View>(R.id.pay_button).performClick()
        await { !dialog.isShowing }
        assertEquals(before - 50, BackendStandin.user(uid)!!.points)
        assertTrue(activity.shown().contains("海辺での撮影でした。"))
        // Once paid, the panel with the payment buttons is gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_panel).visibility)

        // Opening the same row again shows the body at once, with no second payment.
        articles.getView(1, null, listView).performClick()
        assertTrue(article().shown().contains("海辺での撮影でした。"))
    }

    @Test
    fun aPayDialogKeptThroughARecreationStillOpensTheArticle() {
        signIn(dailyInit = true)
        ArticleActivity.start(caller(), 3)
        val screen = Robolectric.buildActivity(ArticleActivity::class.java, nextStarted()).setup()
        await { screen.get().shown().contains("白石みお 撮り下ろしグラビア") }
        val shown = payDialog(screen.get())
        // Recreation replaces the dialog with a new one, and the new dialog must still pay for the
        // article and unlock it.
        screen.recreate()
        await { screen.get().shown().contains("白石みお 撮り下ろしグラビア") && ShadowDialog.getLatestDialog() !== shown }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pay_button).performClick()
        await { screen.get().shown().contains("海辺での撮影でした。") }
    }

    @Test
    fun byIdAnArticleIsShownFreeForALimitedTimeOrAsATrailerAndTooFewPointsLeadToBuyingThem() {
        // Before sign-in the user gets 20 free points and no app points, and article 1 gets a
        // preview_period of 86400 × 5, five days in seconds.
        signIn(dailyInit = true) {
            userByUid(uid)!!.apply { freePoint = 20; appPoint = 0 }
            articles.first { it.id == 1L }.fields.addProperty("preview_period", 86400 * 5)
        }
        ArticleActivity.start(caller(), 2)
        val limited = article()
        await { limited.shown().contains("月島りな インタビュー") }
        assertTrue(limited.shown().containsAll(listOf("小さい頃から歌が大好きでした。", "いつか武道館に立ちたいです。")))
        assertEquals(View.VISIBLE, limited.findViewById<View>(R.id.limit_text).visibility)

        ArticleActivity.start(caller(), 1)
        val trailer = article()
        await { trailer.shown().contains("ぱるびら、初のワンマンライブ決定") }
        assertFalse(trailer.shown().contains("会場は都内のライブハウスです。"))
        assertEquals(View.VISIBLE, trailer.findViewById<View>(R.id.trailer_text).visibility)
        assertEquals(View.GONE, trailer.findViewById<View>(R.id.point_button).visibility)

        val points = BackendStandin.user(uid)!!.points
        ArticleActivity.start(caller(), 3)
        val charged = article()
        await { charged.shown().contains("白石みお 撮り下ろしグラビア") }
        val dialog = payDialog(charged)
        // With only 20 points the pay button is gone, so the only way on is buy, which starts
        // billing and charges nothing.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.pay_button).visibility)
        dialog.findViewById<View>(R.id.buy_button).performClick()
        assertEquals(GPBLBillingActivity::class.java.name, nextStarted().component?.className)
        assertEquals(points, BackendStandin.user(uid)!!.points)
    }
}
