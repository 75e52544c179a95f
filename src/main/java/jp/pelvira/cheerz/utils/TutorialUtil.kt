/*
 * Keeps one-time tutorial and prompt flags as booleans in the app's default shared preferences,
 * along with the last app version seen by the review prompt. Each public check and mark pair goes
 * through isFlagSet and setFlag with a fixed key. A flag starts false and, once marked, stays true
 * until clear or clearCocalero removes it. Writes use apply, so they reach disk asynchronously
 * while the in-memory preferences show the new value at once.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager

import jp.pelvira.cheerz.lib.LogUtil

object TutorialUtil {
    private const val TAG = "TutorialUtil"
    private const val MY_FIRST_STARTED = "MY_FIRST_STARTED"
    private const val MY_FIRST_PICKED = "MY_FIRST_PICKED"
    private const val MY_FIRST_CHEERED = "MY_FIRST_CHEERED"
    private const val MY_FIRST_CHEERED_0 = "MY_FIRST_CHEERED_0"
    private const val MY_FIRST_CHEERED_1 = "MY_FIRST_CHEERED_1"
    private const val MY_FIRST_CHEERED_2 = "MY_FIRST_CHEERED_2"
    private const val MY_FIRST_LEVELUP = "MY_FIRST_LEVELUP"
    private const val MY_FIRST_FAVORITE = "MY_FIRST_FAVORITE"
    private const val MY_FIRST_CLIPPED = "MY_FIRST_CLIPPED"
    private const val MY_FIRST_COCALERO_ARTIST = "MY_FIRST_COCALERO_ARTIST"
    private const val EVALUATED_VERSION = "EVALUATED_VERSION"

    /**
     * A missing key reads as false, so a fresh install or a cleared flag reports the step as not
     * yet done.
     */
    private fun isFlagSet(context: Context, key: String): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val isSet = pref.getBoolean(key, false)
        LogUtil.d(TAG, String.format("%s=%s", key, if (isSet) "true" else false))
        return isSet
    }

    /**
     * This only ever writes true; the only way back to false is removing the key in clear or
     * clearCocalero.
     */
    private fun setFlag(context: Context, key: String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        editor.putBoolean(key, true)
        LogUtil.d(TAG, String.format("%s set.", key))
        editor.apply()
    }

    /**
     * Removes every tutorial flag in one batched edit, so afterwards each check returns false.
     * EVALUATED_VERSION is left in place, so evaluationRequest is not reset by this.
     */
    fun clear(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        editor.remove(MY_FIRST_STARTED)
        editor.remove(MY_FIRST_PICKED)
        editor.remove(MY_FIRST_CHEERED)
        editor.remove(MY_FIRST_CHEERED_0)
        editor.remove(MY_FIRST_CHEERED_1)
        editor.remove(MY_FIRST_CHEERED_2)
        editor.remove(MY_FIRST_LEVELUP)
        editor.remove(MY_FIRST_FAVORITE)
        editor.remove(MY_FIRST_CLIPPED)
        editor.remove(MY_FIRST_COCALERO_ARTIST)
        editor.apply()
    }

    /**
     * Resets only the cocalero artist flag and leaves the other tutorial flags as they are.
     */
    fun clearCocalero(context: Context) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove(MY_FIRST_COCALERO_ARTIST)
                .apply()
    }

    fun isAlreadyCheered0(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_CHEERED_0)
    }

    fun doneFirstCheered0(context: Context) {
        setFlag(context, MY_FIRST_CHEERED_0)
    }

    fun isAlreadyCheered1(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_CHEERED_1)
    }

    fun doneFirstCheered1(context: Context) {
        setFlag(context, MY_FIRST_CHEERED_1)
    }

    fun isAlreadyCheered2(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_CHEERED_2)
    }

    fun doneFirstCheered2(context: Context) {
        setFlag(context, MY_FIRST_CHEERED_2)
    }

    fun isAlreadyLevelUp(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_LEVELUP)
    }

    fun doneFirstLevelUp(context: Context) {
        setFlag(context, MY_FIRST_LEVELUP)
    }

    fun isAlreadyFavorite(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_FAVORITE)
    }

    fun doneFirstFavorite(context: Context) {
        setFlag(context, MY_FIRST_FAVORITE)
    }

    fun isAlreadyCocaleroArtist(context: Context): Boolean {
        return isFlagSet(context, MY_FIRST_COCALERO_ARTIST)
    }

    fun doneFirstCocaleroArtist(context: Context) {
        setFlag(context, MY_FIRST_COCALERO_ARTIST)
    }

    /**
     * Compares the stored version with the current versionName and stores the current one before
     * returning, so each call uses up its result. With "1.0" stored and "1.1" current, the first
     * call returns true and later calls on "1.1" return false.
     */
    fun evaluationRequest(context: Context): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // The empty default means that on the first call any non-empty version name differs, so
        // the method returns true.
        val evaluatedVersion = pref.getString(EVALUATED_VERSION, "")
        val pm = context.packageManager
        var version: String? = ""
        // If the package lookup fails, version stays empty and is compared and stored as such.
        try {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            version = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // 例外なので無視
        }

        val editor = pref.edit()
        editor.putString(EVALUATED_VERSION, version)
        editor.apply()

        // アップデート時にのみ評価をお願いする
        return version != evaluatedVersion
    }
}
