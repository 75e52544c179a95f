/*
 * Tests the community thread screen reached from an artist page's community tab: paging, posting,
 * replying, liking, deleting and reporting, each checked on the screen and in thread 1 of
 * BackendStandin's state. addByFan appends comments as another user straight into that thread,
 * under the state's lock. The tall screen qualifier lets many rows lay out at once. Local helpers
 * find a comment row by its number, scrolling until it is laid out, and post text through the
 * entry box's send action.
 */
package jp.pelvira.cheerz.artist

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandin
import standin.backend.ThreadComment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class CommunityThreadTest {
    /**
     * Thread 1 must exist in the seeded state; the getter reads it afresh each time.
     */
    private val thread get() = BackendStandin.state.threads[1]!!

    private fun addByFan(text: String) = synchronized(BackendStandin.state) {
        // The new number is one past the highest existing no, so numbers stay unique; the thread
        // must already hold a comment, or maxOf throws.
        thread.comments += ThreadComment(thread.comments.maxOf { it.no } + 1, 0, 2, false, text, BackendStandin.state.now())
    }

    @Test
    fun commentsPageBothWaysPostReplyLikeDeleteAndReport() {
        signIn(loadProfile = true)
        // 21 more comments make the thread longer than one page of 20; with the seeded ones it
        // holds 25, which the count after scrolling confirms.
        repeat(21) { addByFan("応援コメント$it") }
        // From the artist page's community tab, as a user opens it.
        ArtistPageActivity.start(caller(), 1)
        val page = started<ArtistPageActivity>()
        val pager = page.findViewById<View>(R.id.view_pager)
        // The first ListView in the pager is the thread list; its adapter fills after loading, so
        // the test waits for more than two rows before opening position 1.
        await { lists(pager).firstOrNull()?.adapter?.count ?: 0 > 2 }
        val threads = lists(pager).first()
        threads.performItemClick(null, 1, 1)
        val screen = started<CommunityThreadActivity>()
        val list = screen.findViewById<ListView>(R.id.list_view)
        val entry = screen.findViewById<EditText>(R.id.enter_text)
        // Comment rows only, without the list's header and footer views.
        fun count() = list.adapter.count - list.headerViewsCount - list.footerViewsCount
        // Only laid-out children are searched, so a comment scrolled off screen gives null.
        fun shown(no: Long) = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.no_text)?.text == "No.$no" }
        fun row(no: Long): View {
            // at is the adapter position whose item is the comment with that number; first throws
            // if there is none.
            val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? CommunityThread.Comment)?.commentId == no }
            // A poll that finds no row scrolls to that position and returns false, so await
            // retries after the list lays it out.
            await { shown(no) != null || run { list.setSelection(at); false } }
            return shown(no)!!
        }
        fun send(text: String) {
            entry.setText(text)
            // Posting happens through the keyboard's send action, not a button.
            entry.onEditorAction(EditorInfo.IME_ACTION_SEND)
        }
        // Presses the positive button of the latest dialog, the confirmation shown after a popup
        // action.
        fun confirm() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Newest first, 20 a page; the next page comes from scrolling to the end.
        await { count() == 20 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.entry_panel).visibility)
        // Scrolling to the last position loads the next page: the first 20 plus the remaining 5
        // gives 25.
        list.setSelection(list.adapter.count - 1)
        await { count() == 25 }

        // A post fetches what is newer than the head, another fan's comment too.
        addByFan("あとから来ました")
        send("はじめまして")
        // 25, plus the other fan's comment and this post, gives 27, because posting fetches
        // everything newer than the head.
        await { count() == 27 }
        assertEquals("はじめまして", thread.comments.last().text)
        list.setSelection(0)
        // Rows join the name and the text with a full-width space.
        await { list.texts().contains("ちあ子　はじめまして") && list.texts().contains("ファンA　あとから来ました") }

        // Reply: the reply count puts the anchor in the entry box.
        row(1).findViewById<View>(R.id.reply_count).performClick()
        // The anchor is @, the comment number and a space.
        assertEquals("@1 ", entry.text.toString())
        send(entry.text.toString() + "よろしく")
        await { count() == 28 }
        // The reply is stored with parentNo 1, taken from the anchor.
        assertEquals(1L, thread.comments.last().parentNo)

        // Unlike and like again (the seed user likes No.1).
        row(1).findViewById<View>(R.id.like_count).performClick()
        // The seeded like is removed, both on the row and in the backend's likes.
        await { row(1).findViewById<TextView>(R.id.like_count).text == "0" }
        assertTrue(thread.comments[0].likes.isEmpty())
        row(1).findViewById<View>(R.id.like_count).performClick()
        await { row(1).findViewById<TextView>(R.id.like_count).text == "1" }

        // Delete one's own comment.
        row(4).performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        await { count() == 27 }
        assertTrue(thread.comments.first { it.no == 4L }.deleted)

        // Report another's.
        row(1).performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_report, 0)
        confirm()
        await { thread.comments[0].reports.isNotEmpty() }
        // The report is confirmed both in the backend and by the reported toast.
        await { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.thread_comment_reported) }
    }

    /**
     * Collects every ListView in the view tree depth-first in child order, so first() is the first
     * one met.
     */
    private fun lists(view: View): List<ListView> = when (view) {
        is ListView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
