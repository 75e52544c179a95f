/*
 * A Robolectric test of the feed screen in two modes. Started plainly, it shows the cheered items,
 * here only item 101, and tapping one opens the item page. Started with false and label 502, it
 * shows that label's name in the header and only item 104.
 */
package jp.pelvira.cheerz.feed

import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedActivityTest {
    @Test
    fun theCheeredFeedAndALabelFeedWithItsName() {
        signIn(dailyInit = true)
        FeedActivity.start(caller())
        val cheered = started<FeedActivity>()
        val feed = cheered.findViewById<FeedView>(R.id.grid_view)
        await { feed.items.isNotEmpty() }
        assertEquals("チアした投稿", cheered.findViewById<TextView>(R.id.header_caption).text.toString())
        assertEquals(listOf(101L), feed.items.map { it.itemId })
        // Rows exist only after layout, so childCount is awaited before the last child is tapped.
        await { feed.childCount > 0 }
        feed.getChildAt(feed.childCount - 1).performClick()
        assertEquals(ItemActivity::class.java.name, nextStarted().component?.className)

        // The same screen is reused with false and label 502, switching it from the cheered list
        // to one label's feed.
        FeedActivity.start(caller(), false, 502)
        val label = started<FeedActivity>()
        val caption = label.findViewById<TextView>(R.id.header_caption)
        // The caption is awaited rather than read once, because the label's name is filled in
        // after the screen starts.
        await { caption.text.toString() == "#新人オーディション" }
        val labelFeed = label.findViewById<FeedView>(R.id.grid_view)
        await { labelFeed.items.isNotEmpty() }
        assertEquals(listOf(104L), labelFeed.items.map { it.itemId })
    }
}
