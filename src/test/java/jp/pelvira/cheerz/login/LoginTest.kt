package jp.pelvira.cheerz.login

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SEED_UID
import jp.pelvira.cheerz.alertMessage
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.closeAlert
import jp.pelvira.cheerz.resetStandin
import jp.pelvira.cheerz.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun standin() = resetStandin()

    /** A first start: MainActivity opens LoginActivity, whose intro ends in the entry panel. */
    private fun entryPanel(): LoginActivity {
        // No stored uid, so MainActivity starts LoginActivity. Login is then built from that exact
        // intent.
        val main = startMain(uid = null)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.findViewById<View>(R.id.button_3).performClick()
        return login
    }

    @Test
    fun aNicknameMustBeGivenAndAnNgWordIsReportedBeforeTheTabs() {
        val login = entryPanel()
        val name = login.findViewById<EditText>(R.id.name_text)
        // Counts the users first, so the test can show that a blank nickname creates no account.
        val users = BackendStandin.state.users.size
        // A name of only spaces counts as empty, and the alert appears at once, before any request
        // is made.
        name.setText("  ")
        login.findViewById<View>(R.id.start_button).performClick()
        assertEquals(login.getString(R.string.err_empty_nickname), alertMessage())
        assertEquals(users, BackendStandin.state.users.size)

        name.setText("ばかです")
        login.findViewById<View>(R.id.start_button).performClick()
        // The NG-word message comes back from the server. Login stays open until the alert is
        // closed, then finishes with RESULT_OK.
        await { alertMessage() == login.getString(R.string.improper_name) }
        assertFalse(login.isFinishing)
        closeAlert()
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun logInWithMailAndPasswordAfterAWrongOneAndThePointResetConfirmation() {
        val login = entryPanel()
        val s = BackendStandin.state
        synchronized(s) {
            // This device belongs to another user with points, which logging in here resets.
            s.devices.getValue(Backend.sharedInstance(login).deviceId).userId = s.userByUid("cz0000000002")!!.id
            s.userByUid("cz0000000002")!!.freePoint = 30
        }
        login.findViewById<View>(R.id.login_button).performClick()
        // Waits for the form fragment to create its view before filling it in.
        await { login.supportFragmentManager.fragments.any { it is LoginFragment && it.view != null } }
        val form = login.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single().requireView()
        form.findViewById<EditText>(R.id.mail_address_text).setText("cheer@example.com")
        val password = form.findViewById<EditText>(R.id.password_text)
        password.setText("wrong")
        form.findViewById<View>(R.id.login_button).performClick()
        await { alertMessage() == "メールアドレスまたはパスワードが正しくありません。" }

        password.setText("cheer1234")
        form.findViewById<View>(R.id.login_button).performClick()
        // After a failed try, the right password leads to the reset confirmation. Closing it
        // completes the login.
        await { alertMessage() == login.getString(R.string.confirm_reset_point) }
        closeAlert()
        await { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(SEED_UID, PreferenceManager.getDefaultSharedPreferences(login).getString("USER_ID", null))
        assertEquals(1L, s.devices.getValue(Backend.sharedInstance(login).deviceId).userId)
    }
}
