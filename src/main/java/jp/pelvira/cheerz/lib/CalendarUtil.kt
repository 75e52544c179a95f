/*
 * Builds Calendar values and formatted date strings through one shared instance that tests can
 * replace with setMock. The date builders can shift by the global offsetHour before dropping the
 * time of day, so day boundaries move by that many hours; normalizeToDateOfJapan instead truncates
 * to midnight in Tokyo.
 */
package jp.pelvira.cheerz.lib

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

public class CalendarUtil private constructor() {
    companion object {

        private var mockedInstance: CalendarUtil? = null

        /**
         * Hours added by the date builders when their useOffset is true; zero disables the shift.
         * Shared by every instance, mocked or not.
         */
        @JvmField
        public var offsetHour: Int = 0

        private val shared: CalendarUtil by lazy { CalendarUtil() }

        /**
         * A mock set via setMock wins over the lazily created default; passing null restores the
         * default.
         */
        @JvmStatic public fun sharedInstance(): CalendarUtil {
            return mockedInstance ?: shared
        }

        @JvmStatic public fun setMock(mock: CalendarUtil?) {
            mockedInstance = mock
        }
    }

    //region Date/Time
    public fun getCalendar(timeInMillis: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timeInMillis)
        return calendar
    }

    public fun getCalendar(y: Int, m: Int, d: Int, useOffset: Boolean): Calendar {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, y)
        // Month is one-based here: m = 1 becomes Calendar.JANUARY (0).
        calendar.set(Calendar.MONTH, m - 1)
        calendar.set(Calendar.DAY_OF_MONTH, d)

        val offsetHour = CalendarUtil.offsetHour
        // The date fields keep the current time of day, so the shift only changes the date when it
        // crosses midnight from that time.
        if (offsetHour != 0 && useOffset) {
            calendar.add(Calendar.HOUR, offsetHour)
        }

        calendar.clear(Calendar.AM_PM)
        calendar.clear(Calendar.HOUR)
        calendar.clear(Calendar.HOUR_OF_DAY)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)

        return calendar
    }

    public fun getToday(useOffset: Boolean): Calendar {
        val calendar = Calendar.getInstance()

        val offsetHour = CalendarUtil.offsetHour
        // Example: at 03:00 on the 10th with offsetHour -5, the shift gives 22:00 on the 9th, so
        // after clearing the result is midnight of the 9th.
        if (offsetHour != 0 && useOffset) {
            calendar.add(Calendar.HOUR, offsetHour)
        }

        calendar.clear(Calendar.AM_PM)
        calendar.clear(Calendar.HOUR)
        calendar.clear(Calendar.HOUR_OF_DAY)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)

        return calendar
    }

    public fun nowInMillis(): Long {
        return System.currentTimeMillis()
    }

    public fun getFormatter(format: String): DateFormat {
        return SimpleDateFormat(format, Locale.getDefault())
    }

    public fun getFormatted(format: String, calendar: Calendar): String {
        return getFormatter(format).format(calendar.getTime())
    }

    public fun getFormatted(format: String, timeInMillis: Long): String {
        return getFormatted(format, getCalendar(timeInMillis))
    }
    //endregion

    //region etc.
    public fun normalizeToDateOfJapan(timeInMillis: Long): Long {
        // Zero or negative times return 0 rather than a date.
        if (timeInMillis <= 0) {
            return 0
        }

        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        calendar.setTimeInMillis(timeInMillis)

        calendar.clear(Calendar.AM_PM)
        calendar.clear(Calendar.HOUR)
        calendar.clear(Calendar.HOUR_OF_DAY)
        calendar.clear(Calendar.MINUTE)
        calendar.clear(Calendar.SECOND)
        calendar.clear(Calendar.MILLISECOND)

        // These values only feed the debug log line; the return value is the Tokyo-midnight time
        // in milliseconds.
        val ts = calendar.getTimeInMillis() / 1000
        val minute = ts / 60
        val hour = minute / 60
        val day = hour / 24
        LogUtil.d("[$day] ${hour % 24}:${minute % 60}:${ts % 60}")

        return calendar.getTimeInMillis()
    }
    //endregion
}
