package jp.pelvira.cheerz.event

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin
import standin.backend.State

/**
 * The stand-in from its seed, and the seed user signed in as MainActivity.login() leaves the app:
 * uid stored, a fresh Backend that has fetched its token and the daily init (categories, points).
 * [before] changes the seed state first.
 */
fun signInSeedUser(before: State.() -> Unit = {}): Backend {
    BackendStandin.start()
    BackendStandin.reset()
    synchronized(BackendStandin.state) { BackendStandin.state.before() }
    Backend.backend = null
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", "cz0000000001").commit()
    return Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host)).apply { usersDailyInit() }
}

/** An activity of the app's for screens to be started from, as the app starts them from its own screens. */
fun caller(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The next activity the app started, or fails. */
fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: throw AssertionError("no activity started")

/** Texts of the shown TextViews under this view, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
