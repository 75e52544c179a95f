/*
 * Collects a poster's monthly cheer counts and the number of times it reached each rank tier.
 */
package jp.pelvira.cheerz.models

import java.util.Calendar

/**
 * A poster's cheer counts month by month and how often it reached each rank.
 */
class ResultSummary {
    enum class Rank { Daily1, Daily2, Daily3, Monthly3, Monthly10, Monthly50 }

    class Count(val month: Calendar, val rank: Int, val count: Int)

    val counts = mutableListOf<Count>()
    private val results = mutableMapOf<Rank, Int>()

    fun addCount(year: Int, month: Int, rank: Int, count: Int) {
        /**
         * The month argument is 1-based and Calendar's is 0-based, so month 1 becomes
         * Calendar.JANUARY (0). clear() first zeroes the time fields, so every Count marks
         * midnight of the first day.
         */
        val calendar = Calendar.getInstance().apply {
            clear()
            set(year, month - 1, 1)
        }
        counts.add(Count(calendar, rank, count))
    }

    /**
     * Overwrites all six tiers on every call, so the last call wins.
     */
    fun setDailyResults(daily1: Int, daily2: Int, daily3: Int, monthly3: Int, monthly10: Int, monthly50: Int) {
        results[Rank.Daily1] = daily1
        results[Rank.Daily2] = daily2
        results[Rank.Daily3] = daily3
        results[Rank.Monthly3] = monthly3
        results[Rank.Monthly10] = monthly10
        results[Rank.Monthly50] = monthly50
    }

    /**
     * A tier never set reads as 0.
     */
    fun getResult(rank: Rank): Int = results[rank] ?: 0
}
