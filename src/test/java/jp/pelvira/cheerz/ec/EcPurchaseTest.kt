/*
 * Tests the shop's purchase detail screen reached from the purchase history: paging images and
 * saving one through DownloadManager, playing a voice item, and handing a video item to
 * MediaDisplayActivity. openPurchase waits for the history's three purchases, clicks the row with
 * the given name and builds the detail screen from the intent that the history started for a
 * result. Robolectric's DownloadManager, MediaPlayer and Toast shadows are used to watch the
 * download, give the media a duration and read toasts.
 */
package jp.pelvira.cheerz.ec

import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.row
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class EcPurchaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn()
    }

    private fun openPurchase(name: String): EcPurchaseDetailActivity {
        EcPurchaseHistoryActivity.start(caller())
        val history = started<EcPurchaseHistoryActivity>()
        val list = history.findViewById<RecyclerView>(R.id.list_view)
        // Waiting for all three rows means they are bound before the search by name.
        await { list.adapter!!.itemCount == 3 }
        list.row(name, R.id.name_text).performClick()
        // The detail is started for a result, so its intent comes from
        // nextStartedActivityForResult, not from nextStartedActivity.
        val detail = started<EcPurchaseDetailActivity>(shadowOf(history).nextStartedActivityForResult.intent)
        await { detail.findViewById<TextView>(R.id.item_name_text).text == name }
        return detail
    }

    @Test
    fun aPurchaseShowsItsImagesAndSavesTheOneShown() {
        val detail = openPurchase("サイン入りチェキ3枚セット")
        // This item has two images, and the counter reads current/total.
        assertEquals("1/2", detail.text(R.id.image_page_count))
        detail.findViewById<View>(R.id.right_arrow).performClick()
        assertEquals("2/2", detail.text(R.id.image_page_count))

        detail.findViewById<View>(R.id.action_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.download_notice), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast(app.getString(R.string.download_start)))

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Request ids come from the shadow; searching ids 0 to 9 finds the single request without
        // depending on its exact id.
        val request = (0L..9L).firstNotNullOf { downloads.getRequest(it) }
        val saving = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        // The second image is saved because it was the one shown when the button was pressed.
        assertEquals("https://localhost:48443/img/ec-301-2.png", saving.uri.toString())
        assertTrue(saving.destination.path!!.endsWith("/Download/CHEERZ/ec-301-2.png"))
        // Once the shadow reports the request as successful, the screen shows the success toast.
        saving.status = DownloadManager.STATUS_SUCCESSFUL
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_success) }
        // the screen also makes a directory named as Downloads in the working directory
        File(Environment.DIRECTORY_DOWNLOADS).delete()
    }

    @Test
    fun aVoicePurchasePlaysAndAVideoPurchaseOpensThePlayer() {
        val voice = openPurchase("お礼ボイス")
        // The 15-second voice is shown as m:ss.
        assertEquals("0:15", voice.text(R.id.audio_time_text))
        val file = File(app.cacheDir, "cheerz_poster_voice.m4a")
        // Robolectric's MediaPlayer prepares only sources it has info for; registering the cache
        // file at 15,000 ms lets playback start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(15_000, 0))
        voice.findViewById<View>(R.id.action_button).performClick()
        await { voice.text(R.id.action_text) == app.getString(R.string.pause_ec_item) }
        // Playback writes the voice to the cache file first, so the file is not empty.
        assertTrue(file.length() > 0)
        voice.findViewById<View>(R.id.action_button).performClick()
        // A second press pauses playback, and the label goes back to play.
        assertEquals(app.getString(R.string.play_ec_voice), voice.text(R.id.action_text))

        val video = openPurchase("お礼ムービー")
        video.findViewById<View>(R.id.action_button).performClick()
        val player = shadowOf(video).nextStartedActivity
        assertEquals(MediaDisplayActivity::class.java.name, player.component!!.className)
        // The stream address reaches the player in the LOAD_URL extra.
        assertEquals("https://localhost:48443/web/video/ec-303.m3u8", player.getStringExtra("LOAD_URL"))
    }
}
