/*
 * Remembers which item ids have been seen during the current Japan calendar day, keeping them in a
 * map and persisting them as a string set in default shared preferences. The day comes from the
 * timestamp of the last clear(): contains() compares it with now and clears everything once the
 * date has changed, while init loads the stored ids only on the same day.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import jp.pelvira.cheerz.lib.CalendarUtil

class ZappingCache(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val cache = HashMap<String, Long>()

    /**
     * With no saved clear time the timestamp defaults to 0, so the day differs and nothing is
     * loaded; stored entries that fail to parse as Long are dropped.
     */
    init {
        if (isSameDay()) {
            preferences.getStringSet(ZAPPING_CACHE, HashSet())?.let {
                it.map {
                    try {
                        it.toLong()
                    } catch (e: Exception) {
                        null
                    }
                }.filterNotNull().forEach {
                    cache.put(it.toString(), it)
                }
            }

        } else {
            cache.clear()
        }
    }

    fun clear() {
        cache.clear()
        preferences.edit().let {
            it.remove(ZAPPING_CACHE)
            it.putLong(ZAPPING_CLEARED, System.currentTimeMillis())
            it.apply()
        }
    }

    fun contains(itemId: Long): Boolean {
        return if (isSameDay()) {
            cache.contains(itemId.toString())
        } else {
            clear()
            false
        }
    }

    fun add(itemId: Long) {
        cache.put(itemId.toString(), itemId)
        preferences.edit().let {
            it.putStringSet(ZAPPING_CACHE, cache.keys)
            it.apply()
        }
    }

    private fun isSameDay(): Boolean {
        val cal = CalendarUtil.sharedInstance()
        return cal.normalizeToDateOfJapan(System.currentTimeMillis()) == cal.normalizeToDateOfJapan(preferences.getLong(ZAPPING_CLEARED, 0))
    }

    companion object {
        private const val ZAPPING_CACHE = "jp.pelvira.cheerz.utils.ZappingCache.ZAPPING_CACHE"
        private const val ZAPPING_CLEARED = "jp.pelvira.cheerz.utils.ZappingCache.ZAPPING_CLEARED"
    }
}
