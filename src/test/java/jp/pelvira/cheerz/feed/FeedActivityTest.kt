package jp.pelvira.cheerz.feed

import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.event.caller
import jp.pelvira.cheerz.event.nextStarted
import jp.pelvira.cheerz.event.signInSeedUser
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.views.FeedView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedActivityTest {
    private fun open(): FeedActivity = Robolectric.buildActivity(FeedActivity::class.java, nextStarted()).setup().get()

    @Test
    fun theCheeredFeedAndALabelFeedWithItsName() {
        signInSeedUser()
        FeedActivity.start(caller())
        val cheered = open()
        val feed = cheered.findViewById<FeedView>(R.id.grid_view)
        await { feed.items.isNotEmpty() }
        assertEquals("チアした投稿", cheered.findViewById<TextView>(R.id.header_caption).text.toString())
        assertEquals(listOf(101L), feed.items.map { it.itemId })
        await { feed.childCount > 0 }
        feed.getChildAt(feed.childCount - 1).performClick()
        assertEquals(ItemActivity::class.java.name, nextStarted().component?.className)

        FeedActivity.start(caller(), false, 502)
        val label = open()
        val caption = label.findViewById<TextView>(R.id.header_caption)
        await { caption.text.toString() == "#新人オーディション" }
        val labelFeed = label.findViewById<FeedView>(R.id.grid_view)
        await { labelFeed.items.isNotEmpty() }
        assertEquals(listOf(104L), labelFeed.items.map { it.itemId })
    }
}
