package jp.pelvira.cheerz.info

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

/**
 * Starts the backend stand-in from its seed and signs uid in as the app's start-up does (the stored
 * uid, then token, daily init and profile), so that a screen started on its own finds the user loaded.
 * With a name, a new user is made instead, as the sign-up does.
 */
fun signIn(uid: String = "cz0000000001", newName: String? = null): Backend {
    BackendStandin.start()
    BackendStandin.reset()
    Backend.backend = null
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", uid).commit()
    val backend = Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host))
    if (newName != null) backend.usersCreate(newName)
    backend.usersMyProfile()
    return backend
}

/** An activity to start a screen from, as the app's screens do (its start calls need an activity). */
fun caller(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Builds the activity started last (by any activity or the app), as Android would, after checking it is a [T]. */
inline fun <reified T : Activity> started(): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(T::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()
