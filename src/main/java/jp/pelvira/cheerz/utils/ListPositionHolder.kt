/*
 * Remembers a ListView's scroll spot in the default shared preferences, under keys derived from
 * key, for one later restore.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.preference.PreferenceManager
import android.widget.ListView

class ListPositionHolder(private val context: Context, private val key: String) {
    companion object {
        private const val POSITION_SUFFIX = "_position"
        private const val OFFSET_SUFFIX = "_offset"
    }

    fun save(listView: ListView) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(key + POSITION_SUFFIX, listView.firstVisiblePosition)
                // An empty list has no first child; store no offset then
                .putInt(key + OFFSET_SUFFIX, listView.getChildAt(0)?.top ?: 0)
                .apply()
    }

    /**
     * A position of -1 means nothing was saved, so the list is left alone; for example, saved
     * values 12 and -40 put item 12's top 40 pixels above the list's top. Both keys are removed
     * afterwards, so a second restore does nothing until the next save.
     */
    fun restore(listView: ListView) {
        PreferenceManager.getDefaultSharedPreferences(context).also { pref ->
            var position = pref.getInt(key + POSITION_SUFFIX, -1)
            var offset = pref.getInt(key + OFFSET_SUFFIX, 0)

            if (0 <= position) {
                listView.setSelectionFromTop(position, offset)
            }

            pref.edit()
                    .remove(key + POSITION_SUFFIX)
                    .remove(key + OFFSET_SUFFIX)
                    .apply()
        }
    }
}
