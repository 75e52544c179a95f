/*
 * Keeps the activity it was given, either directly or from a fragment, and offers screen, event
 * and swipe calls whose bodies are empty here.
 */
package jp.pelvira.cheerz.utils

import android.app.Activity
import androidx.fragment.app.Fragment

class TrackUtil {
    private val activity: Activity?

    constructor(fragment: Fragment) : this(fragment.activity)

    constructor(activity: Activity?) {
        this.activity = activity
    }

    fun screen(name: String) {
    }

    fun event(screen: String, category: String, action: String, label: Long) {
    }

    /**
     * Because label defaults to an empty string, a three-argument event call resolves to this
     * overload.
     */
    fun event(screen: String, category: String, action: String, label: String = "") {
    }

    fun event(screen: String, category: String, action: String, label: String, value: Long) {
    }

    fun swipe() {
    }
}
