/*
 * Plays short cheer vibrations when the stored setting allows it. The setting is read once, when
 * the instance is built, so setOn only affects instances created later.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.os.Vibrator
import android.preference.PreferenceManager

class VibratorUtil(private val context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Defaults to on when the key was never written.
     */
    private var vibrator: Vibrator? = if (preferences.getBoolean(VIBRATOR_AT_CHEER, true))
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    else
        null

    companion object {
        private const val VIBRATOR_AT_CHEER = "VIBRATOR_AT_CHEER"
    }

    fun vibrateOnce() {
        vibrator?.vibrate(longArrayOf(0, 50), -1)
    }

    fun vibrateTwice() {
        vibrator?.vibrate(longArrayOf(0, 50, 100, 50), -1)
        // After the double pulse this instance stays silent and isOn returns false.
        vibrator = null
    }

    fun isOn(): Boolean {
        return vibrator != null
    }

    fun setOn(on: Boolean) {
        val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()
        edit.putBoolean(VIBRATOR_AT_CHEER, on)
        edit.apply()
    }
}
