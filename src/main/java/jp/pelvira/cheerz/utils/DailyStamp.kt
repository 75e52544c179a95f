/*
 * Remembers in the default shared preferences whether something was already done today. Today's
 * start time is read once from CalendarUtil, optionally with its offset, and isStamped checks that
 * the stored value equals it exactly. suffix keeps separate stamps under separate keys.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.preference.PreferenceManager
import jp.pelvira.cheerz.lib.CalendarUtil

class DailyStamp(private val context: Context, useOffset: Boolean, private val suffix: String = "") {
  /**
   * Fixed at construction, so an instance kept past the day boundary still compares against the
   * earlier day.
   */
  private val time: Long = CalendarUtil.sharedInstance().getToday(useOffset).timeInMillis

  fun isStamped() : Boolean {
    // A missing key reads as 0, which reads as not stamped.
    val stamp: Long = PreferenceManager.getDefaultSharedPreferences(context).getLong("$DAILY_STAMPED_DATE$suffix", 0)
    return time == stamp
  }

  fun stamp() {
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    pref.edit().putLong("$DAILY_STAMPED_DATE$suffix", time).apply()
  }

  companion object {
    private val DAILY_STAMPED_DATE = "DAILY_STAMPED_DATE"

    fun stamp(context: Context, useOffset: Boolean, suffix: String = "") {
      DailyStamp(context, useOffset, suffix).stamp()
    }
  }

  fun resetDailyStampForDebug() {
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    pref.edit().remove("$DAILY_STAMPED_DATE$suffix").apply()
  }
}
