/*
 * Drives the message box screen under Robolectric after a sign-in before each test. The first test
 * filters the list to magazines and back, opens the welcome message, claims its points twice and
 * checks that only one award of 50 lands and no dialog is left open. It then passes the detail's
 * result back to the box and checks which message ids the box reports as read when the user
 * leaves. The second test taps each kind of row and checks which screen starts and with what
 * extras.
 */
package jp.pelvira.cheerz.messagebox

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SEED_UID
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.click
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.prize.PrizeStatusActivity
import jp.pelvira.cheerz.row
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class MessageBoxTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn()
    }

    private fun openBox(): MessageBoxActivity {
        MessageBoxActivity.start(caller())
        return started()
    }

    /**
     * Reads a value from the seeded user while holding the lock on BackendStandin.state, the same
     * lock every test here takes before it reads or changes that state. The !! makes the test fail
     * at once if SEED_UID has no user.
     */
    private fun <T> seedUser(read: (standin.backend.User) -> T) =
            synchronized(BackendStandin.state) { read(BackendStandin.state.userByUid(SEED_UID)!!) }

    @Test
    fun messagesPageInFilterGivePointsOnceAndSendReadMarksOnLeaving() {
        val box = openBox()
        val list = box.findViewById<RecyclerView>(R.id.list_view)
        // There are eight rows in all. The magazine filter narrows them to one, and the row lookup
        // that follows confirms it is the vol.3 issue.
        await { list.adapter!!.itemCount == 8 }
        box.findViewById<View>(R.id.filterMagazine).performClick()
        await { list.adapter!!.itemCount == 1 }
        list.row("ひかり通信 vol.3")
        box.findViewById<View>(R.id.filterAll).performClick()
        await { list.adapter!!.itemCount == 8 }

        list.row("CHEERZへようこそ").performClick()
        // The box starts the detail for a result, so the detail is read from the
        // started-for-result record. Its intent is kept so it can be passed to receiveResult
        // below.
        val started = shadowOf(box).nextStartedActivityForResult
        val detail = started<MessageDetailActivity>(started.intent)
        val button = detail.findViewById<TextView>(R.id.point_button)
        val points = seedUser { it.freePoint }
        // The first click claims the points, and the label changing to point_received shows the
        // claim is done. The second click must award nothing, so the free points rise by exactly
        // 50.
        button.performClick()
        await { button.text == app.getString(R.string.point_received) }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(points + 50, seedUser { it.freePoint })
        // No dialog may still be showing after the repeated click.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        // Hands the detail's result code and intent to the box, as if the detail had finished,
        // before the box is left.
        shadowOf(box).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)

        // Leaving sends every row read but prizes, magazines and points not yet received.
        box.onBackPressed()
        await { box.isFinishing }
        // The read set must be exactly ids 7, 2, 1 and 3, and the backend must still count four
        // messages as unread for this user.
        assertEquals(setOf(7L, 2L, 1L, 3L), seedUser { it.readMessages.toSet() })
        assertEquals(4, seedUser { BackendStandin.state.unreadCount(it) })
    }

    @Test
    fun aMessageOpensItsDetailArtistEventItemOrPrizes() {
        val box = openBox()
        val list = box.findViewById<RecyclerView>(R.id.list_view)
        await { list.adapter!!.itemCount == 8 }

        list.row("期限切れのプレゼント").performClick()
        val expired = started<MessageDetailActivity>()
        // The detail of an expired present shows end_receive in its limit text.
        assertEquals(app.getString(R.string.end_receive), expired.findViewById<TextView>(R.id.limit_text).text.toString())
        list.row("ひかりからのメッセージ").performClick()
        // The artist's message opens the page of poster 1. The event message below opens the event
        // with label 1001.
        assertEquals(1L, started<ArtistPageActivity>().intent.getLongExtra("POSTER_ID", 0))
        list.row("春のチアフェス開催中").performClick()
        assertEquals(1001L, started<EventActivity>().intent.getLongExtra("LABEL_ID", 0))
        list.row("当選のお知らせ").performClick()
        started<PrizeStatusActivity>()
        list.row("ひかりがあなたのコメントを読みました").performClick()
        // The comment-read row, like the magazine button below, starts its screen only after a
        // delay. The test therefore waits for a started activity before it reads one.
        await { shadowOf(box).peekNextStartedActivity() != null }
        started<ItemActivity>()
        list.row("ひかり通信 vol.3").performClick()
        started<MessageDetailActivity>().click(R.id.magazine_button)
        await { shadowOf(box).peekNextStartedActivity() != null }
        // The ITEMS extra is an ItemCollection wrapped by Parceler, and it must hold only item
        // 102.
        assertEquals(listOf(102L), Parcels.unwrap<Item.ItemCollection>(nextStarted().getParcelableExtra("ITEMS")).items.map { it.itemId })
    }
}
