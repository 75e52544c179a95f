/*
 * Robolectric tests drive the profile editor end to end, with signIn's loaded profile as the
 * starting point. In that profile the seed user cz0000000001 is named ちあ子. The first test opens
 * the editor from the drawer's profile row on the main screen. It answers the picker with a
 * generated PNG, renames the user, and checks three things: the server's stored user, the backend
 * client's image URL and the drawer after returning. The second test submits a name the server
 * refuses and checks the alert and the unchanged name. BackendStandin is read directly to see what
 * reached the server.
 */
package jp.pelvira.cheerz.editpage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import java.io.File
import jp.pelvira.cheerz.DrawerFragment
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.click
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aNewNicknameAndIconReachTheServerAndShowInTheDrawer() {
        val backend = signIn(loadProfile = true)
        // The image is captured before the edit so that assertNotEquals later proves a new icon
        // was stored, not merely that some icon exists.
        val oldImage = BackendStandin.user("cz0000000001")!!.image
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val drawer = main.get().supportFragmentManager.findFragmentById(R.id.navigation_drawer) as DrawerFragment
        val name = { drawer.requireView().findViewById<TextView>(R.id.name_text).text.toString() }
        await { name() == "ちあ子" }
        // Clearing the recorded starts drops those made while the main screen set up, so started
        // returns the editor that the next click opens.
        shadowOf(app).clearNextStartedActivities()
        main.get().click(R.id.profile_row)
        // The main screen is paused while the editor is in front and resumed only after the save,
        // so the drawer's new name is checked on return.
        main.pause()
        val edit = started<EditActivity>()
        assertEquals("ちあ子", edit.findViewById<EditText>(R.id.name_text).text.toString())

        edit.click(R.id.pick_button)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "picked.png")
        // A blank 300×200 ARGB bitmap is written as a real PNG file, so the picked Uri points at
        // something decodable.
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's request is answered directly with RESULT_OK and a file Uri, as a content
        // app would reply to ACTION_GET_CONTENT.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        edit.findViewById<EditText>(R.id.name_text).setText("ちあみ")
        edit.click(R.id.submit_button)
        await { edit.isFinishing }

        val user = BackendStandin.user("cz0000000001")!!
        assertEquals("ちあみ", user.name)
        assertNotEquals(oldImage, user.image)
        // The new image must also be the URL the backend client holds for the signed-in user, not
        // only the one on the server.
        assertEquals(user.image, backend.user.profile.imageUrl)
        main.resume()
        await { name() == "ちあみ" }
        main.pause()
    }

    @Test
    fun aNicknameWithAnNgWordIsNotSavedAndTheImproperNameAlertShows() {
        signIn(loadProfile = true)
        EditActivity.start(caller())
        val edit = started<EditActivity>()
        // The server refuses this name; the alert must carry improper_name, and the stored name
        // must still be ちあ子.
        edit.findViewById<EditText>(R.id.name_text).setText("ばかちあ")
        edit.click(R.id.submit_button)
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.improper_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals("ちあ子", BackendStandin.user("cz0000000001")!!.name)
    }
}
