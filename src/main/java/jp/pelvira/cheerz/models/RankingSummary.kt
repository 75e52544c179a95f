/*
 * Stores one ranking row, its top ranks in insertion order and an optional extra period, while
 * Holder collects rows and banners for lookup by position. createDaily and createMonthly build a
 * row whose text fields are empty and whose times and flags are zero or false. They hand the row
 * to a callback before returning it, so the caller fills in ranks or an extra period in place.
 * getRestSeconds counts down to the extra end when addExtra was called, otherwise to endTime:
 * endTime 10_000 and now 4_500 give 5, since Long division truncates toward zero.
 */
package jp.pelvira.cheerz.models

import jp.pelvira.cheerz.lib.models.Term

/**
 * One row of the ranking summary: a label's event ranking, or the daily (id Long.MIN_VALUE) or
 * monthly (Long.MIN_VALUE + 2) one, with its top ranks. Times are in milliseconds.
 */
class RankingSummary(
        val id: Long,
        val name: String,
        val eventUrl: String,
        val timestamp: Long,
        val startTime: Long,
        val endTime: Long,
        val isPromotion: Boolean,
        val isFinished: Boolean,
        val isJustEnded: Boolean) {

    companion object {
        /**
         * The callback runs on the new row through also, so it can add ranks or an extra period
         * before the caller receives it.
         */
        fun createDaily(run: (RankingSummary) -> Unit): RankingSummary =
                RankingSummary(Term.RANKING_TODAY, "", "", 0, 0, 0, false, false, false).also(run)

        fun createMonthly(run: (RankingSummary) -> Unit): RankingSummary =
                RankingSummary(Term.RANKING_THIS_MONTH, "", "", 0, 0, 0, false, false, false).also(run)
    }

    /**
     * Holds one placed rank and its image; ranks keeps these in the order addRank was called and
     * does not sort them.
     */
    class Rank(val rank: Int, val imageUrl: String)

    class Banner(
            val posterLabelId: Long,
            val labelName: String,
            val eventUrl: String,
            val startTime: Long,
            val endTime: Long,
            val timestamp: Long,
            val imageUrl: String)

    /**
     * Keeps rows and banners in arrival order; getSummary indexes summaries directly, so a
     * position outside 0 until summaryCount throws IndexOutOfBoundsException.
     */
    class Holder {
        val summaries = mutableListOf<RankingSummary>()
        val banners = mutableListOf<Banner>()

        val summaryCount: Int
            get() = summaries.size

        fun addSummary(summary: RankingSummary) {
            summaries.add(summary)
        }

        fun addBanner(banner: Banner) {
            banners.add(banner)
        }

        fun getSummary(position: Int): RankingSummary = summaries[position]
    }

    val ranks = mutableListOf<Rank>()
    var hasExtra = false
        private set
    var extraStart = 0L
        private set
    var extraEnd = 0L
        private set

    /**
     * A later call replaces the earlier period, and hasExtra never returns to false once set.
     */
    fun addExtra(start: Long, end: Long) {
        hasExtra = true
        extraStart = start
        extraEnd = end
    }

    fun addRank(rank: Int, imageUrl: String) {
        ranks.add(Rank(rank, imageUrl))
    }

    /**
     * Seconds until the ranking closes, the extra period's end when it has one; negative once past.
     */
    fun getRestSeconds(now: Long): Int = (((if (hasExtra) extraEnd else endTime) - now) / 1000).toInt()
}
