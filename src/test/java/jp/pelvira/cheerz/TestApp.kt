package jp.pelvira.cheerz

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.CalendarUtil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendStandin
import standin.backend.State

/** Helpers for tests that start the app's screens against the backend stand-in. */
const val SEED_UID = "cz0000000001"

/**
 * AsyncTask's executor and handler outlive a test, so an earlier test's background tasks end first (their calls
 * would reach the stand-in after its reset), and the results they posted are dropped (their screens are gone).
 */
fun endBackgroundTasks() {
    // The latch counts down only after every task queued earlier on the serial executor has run.
    val drained = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { drained.countDown() }
    // The wait is capped at 30 seconds; its result is ignored, so a stuck task does not fail the
    // test here.
    drained.await(30, TimeUnit.SECONDS)
    // sHandler is null until AsyncTask first creates it; otherwise all its pending posts are
    // removed.
    ReflectionHelpers.getStaticField<Handler?>(AsyncTask::class.java, "sHandler")?.removeCallbacksAndMessages(null)
}

/** The stand-in back at its seed, and no Backend yet: the app builds a fresh one. */
fun resetStandin() {
    endBackgroundTasks()
    BackendStandin.start()
    BackendStandin.reset()
    Backend.backend = null
}

/**
 * The stand-in from its seed ([before] changes that state first) and the seed user's uid stored as after a
 * log-in on this device, with a fresh Backend; with [newUserName], a new user is made instead, as the sign-up does.
 * Then what the app's start-up fetches, as a test needs it: the profile ([loadProfile]) or the daily init
 * (categories, points). With neither, the Backend fetches its token itself on its first call.
 */
fun signIn(newUserName: String? = null, loadProfile: Boolean = false, dailyInit: Boolean = false, before: State.() -> Unit = {}): Backend {
    // Every signIn starts from the seed, so tests do not depend on each other's changes.
    resetStandin()
    synchronized(BackendStandin.state) { BackendStandin.state.before() }
    // The app's day starts at 4 o'clock, as the backend's does: MainActivity's start sets this.
    CalendarUtil.offsetHour = -4
    val app = RuntimeEnvironment.getApplication()
    // The seed uid is stored before the Backend is built, so the Backend can read it as a
    // logged-in user.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", SEED_UID).commit()
    val backend = Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host))
    // The new user is created before the profile or daily init loads, so those calls apply to that
    // user.
    if (newUserName != null) backend.usersCreate(newUserName)
    if (loadProfile) backend.usersMyProfile()
    if (dailyInit) backend.usersDailyInit()
    return backend
}

/** An activity to start a screen from, as the app's screens do (its start calls need an activity). */
fun caller(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The next activity the app started (from any activity), or fails. */
fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: throw AssertionError("no activity started")

/** Builds the activity [intent] starts (the one started next unless given), as Android would, after checking it is a [T]. */
inline fun <reified T : Activity> started(intent: Intent = nextStarted()): T {
    // Fails with both class names when the intent targets another activity.
    assertEquals(T::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Texts of the shown TextViews under this view, in layout order. */
fun View.texts(): List<String> = when {
    // A view that is INVISIBLE or GONE hides its whole subtree, children included.
    visibility != View.VISIBLE -> emptyList()
    // Buttons and EditTexts are TextViews, so they are matched here before the ViewGroup case.
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/**
 * Searches the whole window, including views outside the content area.
 */
fun shows(activity: Activity, text: String) = text in activity.window.decorView.texts()

/** Scrolls the list to the row whose [textId] view shows [text] and returns that row. */
fun RecyclerView.row(text: String, textId: Int = R.id.title_text): View {
    // Each position is scrolled to and laid out in turn; a row whose holder is still null is
    // skipped. For five rows with the match at position 3, positions 0 to 2 are checked first.
    for (i in 0 until adapter!!.itemCount) {
        scrollToPosition(i)
        // Advances the looper 20 ms so the scroll's layout runs and the holder exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val row = findViewHolderForAdapterPosition(i)?.itemView ?: continue
        if (row.findViewById<TextView>(textId).text.toString() == text) return row
    }
    throw AssertionError("no row shows $text")
}
