package jp.pelvira.cheerz.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SEED_UID
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class ItemWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anUpdateShowsTheNewestFavouriteItemAndATapOpensTheFavouriteTab() {
        val backend = signIn()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ItemWidgetProvider::class.java, R.layout.view_item_widget)
        val widget = widgets.getViewFor(id)
        val name = widget.findViewById<TextView>(R.id.name_text)
        // The name is filled in only after the feed answers, so the test waits for text to appear.
        await { name.text.isNotEmpty() }
        assertTrue(backend.user.isLoggedIn)
        // item 101, the newest of the favourites 星野ひかり and 白石みお
        assertEquals("星野ひかり", name.text.toString())
        assertEquals("おはようございます！今日もCHEERお願いします", widget.findViewById<TextView>(R.id.comment_text).text.toString())
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.item_view).visibility)

        widget.findViewById<View>(R.id.item_view).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Both widget states start this same deep link.
        assertEquals("cheerz://favorite", open.dataString)
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // The wait covers both the pager getting its adapter and its move to page 1.
        await { pager.adapter != null && pager.currentItem == 1 }
        assertEquals(app.getString(R.string.favorite), pager.adapter!!.getPageTitle(1))
    }

    @Test
    fun withoutFavouritesTheWidgetShowsItsEmptyViewWhichOpensTheFavouriteTabToo() {
        signIn()
        // Clears the seeded user's favourites under the state lock, so the feed has no items to
        // show.
        synchronized(BackendStandin.state) { BackendStandin.state.userByUid(SEED_UID)!!.favorites.clear() }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.getViewFor(widgets.createWidget(ItemWidgetProvider::class.java, R.layout.view_item_widget))
        val empty = widget.findViewById<View>(R.id.empty_view)
        // the empty view takes its tap once the feed has answered
        await { empty.hasOnClickListeners() }
        assertEquals(View.VISIBLE, empty.visibility)
        // The item view is hidden while the empty view is shown.
        assertEquals(View.GONE, widget.findViewById<View>(R.id.item_view).visibility)
        empty.performClick()
        assertEquals("cheerz://favorite", shadowOf(app).nextStartedActivity.dataString)
    }
}
