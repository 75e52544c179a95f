package jp.pelvira.cheerz.messagebox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

const val SEED_UID = "cz0000000001"

/**
 * The stand-in back at its seed and the seed user's uid stored as after a log-in on this device;
 * the app's Backend is built afresh and fetches its token itself.
 */
fun logInSeedUser(): Backend {
    BackendStandin.start()
    BackendStandin.reset()
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", SEED_UID).commit()
    Backend.backend = null
    return Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host))
}

/** Runs [start] as a screen of the app would, and builds the activity it started. */
fun <T : Activity> startFrom(type: Class<T>, start: (Activity) -> Unit): T {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    start(host)
    return Robolectric.buildActivity(type, shadowOf(host).nextStartedActivity).setup().get()
}

/** The next activity [activity] started, as Android would build it. */
fun <T : Activity> follow(activity: Activity, type: Class<T>, intent: Intent = shadowOf(activity).nextStartedActivity): T {
    if (intent.component?.className != type.name) fail("started ${intent.component} instead of ${type.name}")
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Scrolls the list to the row whose [textId] view shows [text] and returns that row. */
fun RecyclerView.row(text: String, textId: Int = R.id.title_text): View {
    for (i in 0 until adapter!!.itemCount) {
        scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val row = findViewHolderForAdapterPosition(i)?.itemView ?: continue
        if (row.findViewById<TextView>(textId).text.toString() == text) return row
    }
    throw AssertionError("no row shows $text")
}
