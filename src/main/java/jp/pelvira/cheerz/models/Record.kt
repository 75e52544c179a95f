/*
 * Represents one result entry; typeOf turns the backend's numeric type code into the enum.
 */
package jp.pelvira.cheerz.models

import java.util.Calendar

/**
 * One of the user's results: a ranking the user's cheers placed in, or another event with its
 * message.
 */
class Record(
        val type: Type,
        val date: Calendar,
        val rank: Int,
        val posterId: Long,
        val posterName: String,
        val message: String) {

    enum class Type { DailyRanking, WeeklyRanking, MonthlyRanking, Other }

    companion object {
        /**
         * Codes 1, 2 and 3 map to daily, weekly and monthly; every other value, including 0 and
         * negatives, becomes Other rather than failing.
         */
        fun typeOf(type: Int): Type = when (type) {
            1 -> Type.DailyRanking
            2 -> Type.WeeklyRanking
            3 -> Type.MonthlyRanking
            else -> Type.Other
        }
    }
}
