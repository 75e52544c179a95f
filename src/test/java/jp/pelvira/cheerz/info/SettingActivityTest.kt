/*
 * Robolectric tests cover the settings screen and the screens it opens. Each test signs in with
 * the profile loaded and keeps the returned Backend for reading the client's user state. The tests
 * check that each row opens its screen or URL. They also check that toggles are saved, that push
 * opt-outs reach the server and roll back when refused, and that blocks can be removed. Inquiry,
 * licence and rating screens are covered too, and so is a withdrawal that deletes the user and
 * restarts into login. Server-side results are read from BackendStandin's seed user, whose lookup
 * returns null after withdrawal.
 */
package jp.pelvira.cheerz.info

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import jp.pelvira.cheerz.DrawerFragment
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.RequestActivity
import jp.pelvira.cheerz.SettingActivity
import jp.pelvira.cheerz.ShowTextActivity
import jp.pelvira.cheerz.WithdrawalActivity
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.click
import jp.pelvira.cheerz.inquiry.InquiryActivity
import jp.pelvira.cheerz.login.LoginActivity
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.notice.ReminderReceiver
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.text
import jp.pelvira.cheerz.utils.VibratorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned in signedIn before every test; tests use it to read the signed-in user's state and
     * to call the block API directly.
     */
    private lateinit var backend: Backend

    @Before
    fun signedIn() {
        backend = signIn(loadProfile = true)
    }

    /**
     * Builds a fresh SettingActivity on each call; a second instance shows whether a toggle was
     * saved and read back on creation.
     */
    private fun settings(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * Looks the seed user up anew each time, so it gives null once withdrawal has deleted it.
     */
    private fun seedUser() = BackendStandin.user("cz0000000001")

    /**
     * Presses the positive button of the latest alert, which must be the one the preceding click
     * opened.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun settingsOpensFromTheDrawerAndEachRowOpensItsScreenOrPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val drawer = main.supportFragmentManager.findFragmentById(R.id.navigation_drawer) as DrawerFragment
        await { drawer.requireView().findViewById<TextView>(R.id.name_text).text == "ちあ子" }
        // Drops starts recorded during main's setup so that started finds the settings screen the
        // next click opens.
        shadowOf(app).clearNextStartedActivities()
        main.click(R.id.setting_row)
        val settings = started<SettingActivity>()
        controller.pause()

        // Each row must start exactly its own activity: nextStarted is read once per click, so a
        // row that started nothing would make the check fail.
        mapOf(R.id.login_button to InformationActivity::class.java, R.id.artist_block_list to BlockArtistListActivity::class.java,
                R.id.notice_button to NoticeSettingActivity::class.java, R.id.terms_button to NotationsActivity::class.java,
                R.id.inquiry_button to InquiryActivity::class.java, R.id.withdrawal_button to WithdrawalActivity::class.java
        ).forEach { (id, screen) ->
            settings.click(id)
            assertEquals(screen.name, nextStarted().component?.className)
        }
        // These rows open a page by URL, compared with the intent's data string against the string
        // resources.
        mapOf(R.id.faq_button to R.string.faq_url, R.id.event_calendar_button to R.string.event_schedule_url,
                R.id.follow_button to R.string.twitter_url).forEach { (id, url) ->
            settings.click(id)
            assertEquals(app.getString(url), nextStarted().dataString)
        }

        val vibrate = settings.findViewById<ToggleButton>(R.id.vibrate_button)
        assertTrue(vibrate.isChecked)
        vibrate.performClick()
        // The toggle is saved at once: VibratorUtil reads it as off, and a newly built settings
        // screen starts unchecked.
        assertFalse(VibratorUtil(app).isOn())
        assertFalse(settings().findViewById<ToggleButton>(R.id.vibrate_button).isChecked)

        assertEquals(app.getString(R.string.register_twitter_id), settings.text(R.id.twitter_caption))
        settings.click(R.id.twitter_button)
        // Idling lets the snackbar show; with no id registered, the twitter row answers with
        // err_register_twitter_id.
        shadowOf(getMainLooper()).idle()
        val snackbar = settings.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.err_register_twitter_id), snackbar.text.toString())

        // The version row is formatted from the installed package's versionName, so it follows the
        // build.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals(app.getString(R.string.version, version), settings.text(R.id.version_text))
    }

    @Test
    fun noticeSettingsKeepTheRemindersAndSendThePushOptOuts() {
        settings().click(R.id.notice_button)
        val notice = started<NoticeSettingActivity>()
        val recovery = notice.findViewById<ToggleButton>(R.id.recovery_button)
        assertTrue(recovery.isChecked)
        recovery.performClick()
        // The recovery reminder switch is read back through ReminderReceiver.isReminder instead of
        // through the screen.
        assertFalse(ReminderReceiver.isReminder(app, ReminderReceiver.Reminder.Recovery))

        val favorite = notice.findViewById<ToggleButton>(R.id.favorite_button)
        assertTrue(favorite.isChecked)
        favorite.performClick()
        // Each switched-off push option changes the user's notification value: it becomes 16 after
        // favorite and 16 + 1536 = 1552 after received, and the server's seed user holds the same
        // 1552.
        await { backend.user.state.notification == 16 }
        notice.findViewById<ToggleButton>(R.id.received_button).performClick()
        await { backend.user.state.notification == 16 + 1536 }
        assertEquals(16 + 1536, seedUser()!!.notification)
        // A new NoticeSettingActivity restores its switches from the stored value: favorite and
        // received are off and stream is still on.
        val again = Robolectric.buildActivity(NoticeSettingActivity::class.java).setup().get()
        assertFalse(again.findViewById<ToggleButton>(R.id.favorite_button).isChecked)
        assertFalse(again.findViewById<ToggleButton>(R.id.received_button).isChecked)
        assertTrue(again.findViewById<ToggleButton>(R.id.stream_button).isChecked)

        // Refused by the server: the switch goes back and nothing changes.
        BackendStandin.maintenance = true
        val stream = again.findViewById<ToggleButton>(R.id.stream_button)
        stream.performClick()
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Maintenance is turned off again once the alert shows, so nothing later is refused; the
        // switch must be checked again and the value still 1552.
        BackendStandin.maintenance = false
        assertTrue(stream.isChecked)
        assertEquals(16 + 1536, seedUser()!!.notification)
    }

    @Test
    fun theBlockListShowsBlockedArtistsAndUnblocksOne() {
        // Poster 1 is blocked through the API before the list opens, so the list starts with
        // exactly one row.
        backend.userPosterBlockAdd(backend.user.profile.uid, backend.user.token!!, 1)
        settings().click(R.id.artist_block_list)
        val blocks = started<BlockArtistListActivity>()
        val list = blocks.findViewById<ListView>(R.id.list_view)
        await { list.adapter.count == 1 }
        // The expected caption is poster 1's name from BackendStandin, so the row shows the
        // server's poster data.
        val name = BackendStandin.state.posters[1L]!!.name
        assertEquals(name, (list.adapter.getView(0, null, list).findViewById<TextView>(R.id.caption_text)).text)

        // Tapping the row only asks; after confirm() the row goes, the done_unblock_artist toast
        // shows and the server's block list is empty.
        list.performItemClick(null, 0, 0)
        confirm()
        await { list.adapter.count == 0 }
        assertEquals(app.getString(R.string.done_unblock_artist), ShadowToast.getTextOfLatestToast())
        assertTrue(seedUser()!!.blocks.isEmpty())
    }

    @Test
    fun inquiryGoesToTheMailAppWithTheUserCodeAndTheTextsAndRatingOpen() {
        settings().click(R.id.inquiry_button)
        started<InquiryActivity>().click(R.id.inquiry_point_button)
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The send intent carries a mailto: selector, which limits the chooser to mail apps, and
        // the support address is the first EXTRA_EMAIL entry.
        assertEquals("mailto:", mail.selector?.dataString)
        assertEquals(app.getString(R.string.support_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.inquiry_code, seedUser()!!.uniqueCode)))

        settings().click(R.id.terms_button)
        val notations = started<NotationsActivity>()
        notations.click(R.id.term_button)
        assertEquals(app.getString(R.string.term_url), nextStarted().dataString)
        notations.click(R.id.license_button)
        val license = started<ShowTextActivity>()
        shadowOf(getMainLooper()).idle()
        assertEquals(app.getString(R.string.license), license.text(R.id.header_caption))
        // The licence screen's first content line is the heading ライセンス.
        assertEquals("ライセンス", license.text(R.id.content_text).lines()[0])

        // The rating request is started directly: submit opens the store URL and later finishes
        // the screen.
        RequestActivity.start(caller())
        val request = started<RequestActivity>()
        request.click(R.id.submit_button)
        assertEquals(app.getString(R.string.play_store_url), nextStarted().dataString)
        request.click(R.id.later_button)
        assertTrue(request.isFinishing)
    }

    @Test
    fun withdrawalRestartsTheAppIntoSignUp() {
        settings().click(R.id.withdrawal_button)
        val withdrawal = started<WithdrawalActivity>()
        // The withdrawal warning shows the user's current points, read from the client's state.
        assertEquals(app.getString(R.string.withdrawal_description_4, backend.user.state.point), withdrawal.text(R.id.point_text))
        withdrawal.click(R.id.withdrawal_button)
        confirm()
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertNull(seedUser())
        val restart = nextStarted()
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // The restart intent targets MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and the client no
        // longer holds a user id or mail.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertFalse(backend.user.hasUserId())
        assertFalse(backend.user.hasMail())
        // Running MainActivity from that restart intent with no user leads straight to the login
        // screen.
        Robolectric.buildActivity(MainActivity::class.java, restart).setup().pause()
        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)
    }
}
