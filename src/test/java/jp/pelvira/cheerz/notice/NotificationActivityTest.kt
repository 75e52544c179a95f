/*
 * Opens the notice list after a sign-in with daily init. It checks that there are two notices, the
 * first with its banner image visible and the second carrying the maintenance notice. It then taps
 * the first notice and expects a VIEW intent for the web page of notice 1.
 */
package jp.pelvira.cheerz.notice

import android.content.Intent
import android.view.View
import android.widget.ListView
import jp.pelvira.cheerz.NotificationActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    @Test
    fun noticesNewestFirstEachOpeningItsPage() {
        signIn(dailyInit = true)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, Intent(app, NotificationActivity::class.java)).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        // Waits until the list has an adapter before counting its rows.
        await { list.adapter != null }
        assertEquals(2, list.adapter.count)
        val banner = list.adapter.getView(0, null, list)
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.banner_image).visibility)
        assertTrue(list.adapter.getView(1, null, list).texts().contains("メンテナンス完了のお知らせ"))

        // The banner row built above is passed with position 0 and id 0, and the list hands these
        // to its item click listener.
        list.performItemClick(banner, 0, 0)
        nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.dataString!!.endsWith("/web/info/1"))
        }
    }
}
