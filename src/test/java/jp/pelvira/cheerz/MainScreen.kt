/*
 * Starts MainActivity from a clean Backend, waits for its tabs and reads what it started or
 * showed. Each started activity is taken off the queue once read, so successive checks see
 * successive starts.
 */
package jp.pelvira.cheerz

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.mainpages.MainPagerAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Helpers for tests that drive the app from MainActivity, the launcher.

/** Starts MainActivity as Android does in a new process; with a stored uid this is a returning start. */
fun startMain(intent: Intent? = null, uid: String? = SEED_UID): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // Dropping the Backend makes the start build a new one, so nothing from an earlier start
    // carries over.
    Backend.backend = null
    // commit writes synchronously, so the activity finds the uid when it starts; a null uid writes
    // nothing.
    if (uid != null) PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", uid).commit()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

val MainActivity.pager: ViewPager get() = findViewById(R.id.view_pager)

fun MainActivity.awaitTabs(): MainPagerAdapter {
    // The pager gets a MainPagerAdapter only when start-up finishes, so that adapter's type
    // signals that the tabs are ready.
    await { pager.adapter is MainPagerAdapter }
    return pager.adapter as MainPagerAdapter
}

/** Taps the tab with this title in the tab row. */
fun MainActivity.selectTab(title: String) {
    // The indicator's first child holds one TextView per tab; first throws NoSuchElementException
    // when no tab has this title.
    val strip = findViewById<ViewGroup>(R.id.pager_indicator).getChildAt(0) as ViewGroup
    (0 until strip.childCount).map { strip.getChildAt(it) as TextView }.first { it.text == title }.performClick()
}

/** The class of the next activity this one started, waiting for it. */
fun Activity.awaitStarted(): String {
    await { shadowOf(this).peekNextStartedActivity() != null }
    // nextStartedActivity takes the intent off the queue, so the next call waits for the following
    // start.
    return shadowOf(this).nextStartedActivity.component!!.className
}

/**
 * Null when no alert dialog has been shown.
 */
fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

fun closeAlert() {
    // Idles after the click so the dialog's click handlers run before the test goes on.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
