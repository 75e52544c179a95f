/*
 * Robolectric tests of how the app starts from MainActivity: a first sign-up through
 * LoginActivity, a returning login that builds the tabs, and start-ups that end on the status
 * screen or the login screen, or that miss the backend and retry. resetStandin runs before each
 * test, so every test starts from the same BackendStandin data. Tests that switch a BackendStandin
 * flag such as maintenance or upgradeRequired switch it back before the next start. A result from
 * a started screen only reaches the main screen when the test hands it over with receiveResult, as
 * the system would.
 */
package jp.pelvira.cheerz

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.login.LoginActivity
import jp.pelvira.cheerz.status.MaintenanceFragment
import jp.pelvira.cheerz.status.StatusActivity
import jp.pelvira.cheerz.status.UpgradeFragment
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
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun standin() = resetStandin()

    @Test
    fun aFirstStartSignsUpWithANicknameAndOpensTheTabs() {
        // The push token is stored before the start so that sign-up can register it with this
        // device; the device record is checked against it after login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NOTIFICATION_TOKEN", "push-1").commit()
        // With no user id the main screen starts the login screen, which is then built from that
        // exact intent so that its result can be handed back.
        val main = startMain(uid = null)
        val opening = shadowOf(main).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, opening).setup().get()
        login.findViewById<View>(R.id.button_3).performClick()
        login.findViewById<EditText>(R.id.name_text).setText("みどり")
        login.findViewById<View>(R.id.start_button).performClick()
        // Sign-up runs asynchronously, so the test waits for the login screen to finish before
        // reading its result code.
        await { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        val backend = Backend.sharedInstance(app)
        // The id saved under USER_ID after sign-up is the key for the created user in
        // BackendStandin; `!!` fails the test if none was saved.
        val uid = PreferenceManager.getDefaultSharedPreferences(app).getString("USER_ID", null)!!
        assertEquals("みどり", BackendStandin.user(uid)!!.name)
        assertEquals("push-1", BackendStandin.state.devices.getValue(backend.deviceId).pushToken)
        assertEquals(3, backend.feedCategories.size)

        // Only once the login result is handed back does the main screen go on to build the tabs.
        shadowOf(main).receiveResult(opening, Activity.RESULT_OK, null)
        main.awaitTabs()
        // The new user has no mail address yet: the app asks for one.
        assertEquals(MailAddressRegistrationActivity::class.java.name, main.awaitStarted())
    }

    @Test
    fun aReturningStartLogsInAndOpensEveryTab() {
        val main = startMain()
        val tabs = main.awaitTabs()
        // The titles are listed in pager order; the test reads each one through the adapter's
        // getPageTitle, from position 0 to count minus 1.
        assertEquals(listOf("ホーム", "お気に入り", "アイドル", "グラビア", "春コラボ", "春のチアフェス", "新人オーディション",
                "#おはようチアー", "#新人オーディション", "イベント", "ランキング"),
                (0 until tabs.count).map { tabs.getPageTitle(it).toString() })
        // The user's last login day equal to the backend's current day shows that this start
        // logged in.
        assertEquals(BackendStandin.state.day(), BackendStandin.user(SEED_UID)!!.lastLoginDay)
        assertEquals("ちあ子", Backend.sharedInstance(app).user.profile.name)
        // Null here means the returning user is sent to no further screen, unlike the new user,
        // who is asked for a mail address.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun maintenanceARequiredUpgradeAndAnUnknownUserLeaveTheStart() {
        // Each flag is set only for its own status check and cleared right after, so later starts
        // in this test see a normal backend.
        BackendStandin.maintenance = true
        status(MaintenanceFragment::class.java)
        BackendStandin.maintenance = false
        BackendStandin.upgradeRequired = true
        assertFalse(status(UpgradeFragment::class.java).findViewById<View>(R.id.close_button).isShown)
        BackendStandin.upgradeRequired = false

        // A user id the backend does not know sends the start to the login screen, and the app's
        // user is left without an id.
        assertEquals(LoginActivity::class.java.name, startMain(uid = "cz0000000099").awaitStarted())
        assertFalse(Backend.sharedInstance(app).user.hasUserId())
    }

    @Test
    fun aStartThatMissesTheBackendLogsInWhenTheScreenComesBack() {
        // With the backend stopped, the start can only show an alert; the test closes it before
        // restarting the backend.
        BackendStandin.stop()
        val main = startMain()
        await { alertMessage() != null }
        closeAlert()
        BackendStandin.start()
        // Pausing and resuming the main screen stands in for the screen coming back, and that
        // alone must trigger the login that builds the tabs.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        main.awaitTabs()
    }

    /** The start opens the status screen with this fragment; leaving it closes the app. */
    private fun status(screen: Class<*>): Activity {
        val main = startMain()
        // The status screen is started asynchronously: peek waits without taking the intent, and
        // nextStartedActivity then takes it.
        await { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        val status = Robolectric.buildActivity(StatusActivity::class.java, intent).setup().get()
        assertTrue(screen.isInstance(status.supportFragmentManager.findFragmentById(R.id.fragment_container)))
        // The status screen's own result code is passed back, and for both maintenance and a
        // required upgrade the main screen then finishes.
        shadowOf(main).receiveResult(intent, shadowOf(status).resultCode, null)
        assertTrue(main.isFinishing)
        return status
    }

    @Test
    fun aNewerVersionIsOfferedWithACloseButtonThenTheTabsOpen() {
        // latest_version is changed under the lock on BackendStandin.state, as every edit of that
        // state in these tests is.
        synchronized(BackendStandin.state) { BackendStandin.state.settings.o.addProperty("latest_version", "9.0.0") }
        // StatusActivity.isFirst is per process: another test may have shown the status screen.
        StatusActivity::class.java.getDeclaredField("isFirst").apply { isAccessible = true }.setBoolean(null, true)
        val main = startMain()
        await { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        val status = Robolectric.buildActivity(StatusActivity::class.java, intent).setup().get()
        assertTrue(status.supportFragmentManager.findFragmentById(R.id.fragment_container) is UpgradeFragment)
        // Unlike the required upgrade, whose close button is hidden, this close button finishes
        // the status screen and lets the start go on.
        status.findViewById<View>(R.id.close_button).performClick()
        assertTrue(status.isFinishing)
        shadowOf(main).receiveResult(intent, shadowOf(status).resultCode, null)
        main.awaitTabs()
    }
}
