package jp.pelvira.cheerz.artist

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

/** Fresh stand-in and Backend logged in as the seed user, or as a user just made when [seedUser] is false. */
fun logIn(seedUser: Boolean = true) {
    BackendStandin.start()
    BackendStandin.reset()
    Backend.backend = null
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", if (seedUser) "cz0000000001" else null).commit()
    val backend = Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host))
    if (seedUser) backend.usersMyProfile() else backend.usersCreate("ファンD")
}

/** An activity of the app's to start screens from. */
fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Builds the activity that [from] started last, as Android would. */
fun opened(from: Activity): Activity {
    val intent: Intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** The texts shown under [view]. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

fun shows(a: Activity, text: String) = text in texts(a.window.decorView)
