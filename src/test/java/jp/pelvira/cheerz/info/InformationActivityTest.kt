/*
 * Robolectric tests cover the login-information screens. They add a mail and password for a user
 * who has none, both from the plain screen and from the compulsory and level-up entries. They
 * change the mail and then resend the verification, and they change the password. The helpers type
 * into fields, press submit and return the text of the latest alert, so each validation error is
 * asserted by its string resource. Saves are confirmed by reading the user back from
 * BackendStandin and by the after-send screen that opens.
 */
package jp.pelvira.cheerz.info

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.MailAddressRegistrationActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.click
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class InformationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs everything queued on the main looper, so posted work such as dialogs and fragment
     * switches lands before the next check.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * demand chooses startDemand, the entry used when a level-up asks for registration, instead of
     * the plain start.
     */
    private fun open(demand: Boolean = false): InformationActivity {
        if (demand) InformationActivity.startDemand(caller()) else InformationActivity.start(caller())
        return started()
    }

    /** Types each text into its field, submits, and gives the message of the dialog shown last. */
    private fun Activity.submit(vararg fields: Pair<Int, String>): String {
        fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        click(R.id.submit_button)
        // getLatestAlertDialog is the last alert shown anywhere, so this relies on every submit
        // raising a dialog of its own.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    private fun Activity.addLogin(mail: String, password: String, confirm: String) =
            submit(R.id.mail_address_text to mail, R.id.password_text to password, R.id.confirm_password_text to confirm)

    private fun string(id: Int) = app.getString(id)

    /**
     * idle runs after the activity is created so its posted setup is done before its texts are
     * read.
     */
    private fun afterSend(): AfterSendActivity = started<AfterSendActivity>().also { idle() }

    @Test
    fun aUserWithoutMailAddsMailAndPasswordAfterTheChecks() {
        val uid = signIn(newUserName = "みどり", loadProfile = true).user.profile.uid
        val info = open()
        idle()
        // A user created with only a name has no mail yet, so the not-registered layout is
        // visible.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.not_registered_layout).visibility)
        info.click(R.id.information_button)
        idle()
        // The bad inputs are caught by three checks: an empty mail gives err_empty_mail_address,
        // an empty confirmation gives err_empty_password and a mismatch gives
        // err_different_password.
        assertEquals(string(R.string.err_empty_mail_address), info.addLogin("", "secret1", "secret1"))
        assertEquals(string(R.string.err_empty_password), info.addLogin("midori@example.com", "secret1", ""))
        assertEquals(string(R.string.err_different_password), info.addLogin("midori@example.com", "secret1", "secret2"))
        info.addLogin("midori@example.com", "secret1", "secret1")
        // The after-send screen starting marks the end of the save; only then are the stored mail
        // and password compared.
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("midori@example.com", BackendStandin.user(uid)!!.email)
        assertEquals("secret1", BackendStandin.user(uid)!!.password)
        assertEquals(string(R.string.header_added_login_information), afterSend().text(R.id.header_caption))
    }

    @Test
    fun mailRegistrationIsAskedAtStartUpAndByALevelUp() {
        val uid = signIn(newUserName = "みどり", loadProfile = true).user.profile.uid
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting up without a mail makes the main screen launch the compulsory registration on
        // its own.
        await { shadowOf(app).peekNextStartedActivity() != null }
        main.pause()
        val compulsory = started<MailAddressRegistrationActivity>()
        idle()
        // In the compulsory form the back button is invisible, and cancel shows the mail_caution_5
        // warning instead of leaving.
        assertEquals(View.INVISIBLE, compulsory.findViewById<View>(R.id.back_button).visibility)
        compulsory.click(R.id.cancel_button)
        assertEquals(string(R.string.mail_caution_5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val demand = open(demand = true)
        demand.click(R.id.demand_button)
        idle()
        demand.addLogin("midori@example.com", "secret1", "secret1")
        // The demand form finishes itself once the login is saved, before the after-send screen is
        // checked.
        await { demand.isFinishing }
        assertEquals("midori@example.com", BackendStandin.user(uid)!!.email)
        assertEquals(string(R.string.header_added_login_information), afterSend().text(R.id.header_caption))
    }

    @Test
    fun theMailChangesAfterItsChecksAndTheResendGoesThroughTheMailApp() {
        signIn(loadProfile = true)
        val info = open()
        info.click(R.id.mail_address_button)
        await { info.text(R.id.old_mail_address) == "cheer@example.com" }
        // Entering the current verified address is refused with already_verified, and an address
        // without @ gets err_empty_mail_address.
        assertEquals(string(R.string.already_verified), info.submit(R.id.new_mail_address to "cheer@example.com"))
        assertEquals(string(R.string.err_empty_mail_address), info.submit(R.id.new_mail_address to "cheer.example.com"))
        info.submit(R.id.new_mail_address to "cheer2@example.com")
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("cheer2@example.com", BackendStandin.user("cz0000000001")!!.email)
        // A changed mail is stored unverified, so the resend path that follows applies to it.
        assertFalse(BackendStandin.user("cz0000000001")!!.emailVerified)
        assertEquals(string(R.string.sent_mail_description_2_1), afterSend().text(R.id.description_text_1))

        idle()
        info.click(R.id.mail_address_button)
        idle()
        info.click(R.id.resend_button)
        idle()
        info.click(R.id.inquiry_button)
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The inquiry mail must contain the user's code formatted by inquiry_code, CHR001 for the
        // seed user.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.inquiry_code, "CHR001")))
    }

    @Test
    fun thePasswordChangesAfterItsChecksAndOnlyWithTheOldOne() {
        signIn(loadProfile = true)
        val info = open()
        info.click(R.id.password_button)
        idle()
        fun change(old: String, new: String, confirm: String) = info.submit(
                R.id.old_password_text to old, R.id.new_password_text to new, R.id.confirm_password_text to confirm)
        assertEquals(string(R.string.err_empty_password), change("cheer1234", "", "newpass1"))
        assertEquals(string(R.string.err_different_password), change("cheer1234", "newpass1", "newpass2"))
        // A wrong old password passes the local checks and is refused by the server, so the wait
        // is for any alert other than the mismatch one, and the password stays cheer1234.
        change("wrong12", "newpass1", "newpass1")
        await { ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).message != string(R.string.err_different_password) } }
        assertEquals("cheer1234", BackendStandin.user("cz0000000001")!!.password)
        change("cheer1234", "newpass1", "newpass1")
        await { BackendStandin.user("cz0000000001")!!.password == "newpass1" }
        // The wait ends once password_button exists again, after the successful change.
        await { info.findViewById<View>(R.id.password_button) != null }
    }
}
