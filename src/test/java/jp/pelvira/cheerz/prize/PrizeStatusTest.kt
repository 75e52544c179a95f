/*
 * Tests the prize list. The second prize is set to STATUS_READY in the backend before the screen
 * opens. The list then shows two prizes, with the cheki prize first and a badge on the second.
 * Tapping the first opens its web page. Tapping the second opens MessageVideoActivity, whose
 * thumbnail starts the media player with that prize's m3u8 URL. After a pause and resume the list
 * reloads, the badge is gone, and the prize now set to STATUS_CLOSED leads to InquiryActivity.
 */
package jp.pelvira.cheerz.prize

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.inquiry.InquiryActivity
import jp.pelvira.cheerz.lib.models.Prize
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class PrizeStatusTest {

    /**
     * Sets the status property on the JSON of the prize at the given index, under the backend
     * state lock. The index counts prizes in the backend's list, not rows on screen.
     */
    private fun setStatus(index: Int, status: Int) =
            synchronized(BackendStandin.state) { BackendStandin.state.prizes[index].o.addProperty("status", status) }

    /**
     * populateItems lays out the list's children so that getChildAt can reach a row. The position
     * is a child index, which matches the adapter position only while the first row is the first
     * one visible.
     */
    private fun ListView.rowText(position: Int, id: Int): String {
        shadowOf(this).populateItems()
        return getChildAt(position).findViewById<TextView>(id).text.toString()
    }

    @Test
    fun prizesListWaitingFirstAVideoPlaysAClosedOneGoesToInquiryOthersOpenTheirPage() {
        signIn()
        setStatus(1, Prize.STATUS_READY)
        PrizeStatusActivity.start(caller())
        // Replays the intent from start() into a controller, kept as screen, so the activity can
        // be paused and resumed later.
        val screen = Robolectric.buildActivity(PrizeStatusActivity::class.java, nextStarted()).setup()
        val prizes = screen.get()
        val list = prizes.findViewById<ListView>(R.id.list_view)
        await { list.adapter?.count == 2 }
        assertEquals("春のチアフェス 特典チェキ", list.rowText(0, R.id.title_text))
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.prize_badge).visibility)

        shadowOf(list).performItemClick(0)
        val page = shadowOf(prizes).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Prize 1 opens as a VIEW intent on its web prize page.
        assertEquals("https://localhost:48443/web/prize/1", page.dataString)

        shadowOf(list).performItemClick(1)
        val video = started<MessageVideoActivity>()
        assertEquals("ありがとう！", video.findViewById<TextView>(R.id.message_text).text.toString())
        video.findViewById<View>(R.id.thumbnail_image).performClick()
        val player = shadowOf(video).nextStartedActivity
        assertEquals(MediaDisplayActivity::class.java.name, player.component!!.className)
        assertEquals("https://localhost:48443/web/video/prize-2.m3u8", player.getStringExtra("LOAD_URL"))

        // Coming back reloads: what was seen is no longer new, and a closed prize goes to inquiry.
        setStatus(0, Prize.STATUS_CLOSED)
        screen.pause().resume()
        // The reload counts as seen only once the adapter's first prize has the closed status. The
        // rows are laid out again after that.
        await { (list.adapter as PrizeStatusActivity.PrizeAdapter).prizes[0].status == Prize.STATUS_CLOSED }
        shadowOf(list).populateItems()
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.prize_badge).visibility)
        // The closed prize is found by its title, because its row position may have changed after
        // the reload.
        shadowOf(list).performItemClick(list.rowPositionOf("春のチアフェス 特典チェキ"))
        started<InquiryActivity>()
    }

    /**
     * first throws if no row has the given title.
     */
    private fun ListView.rowPositionOf(title: String) = (0 until adapter.count).first { rowText(it, R.id.title_text) == title }
}
