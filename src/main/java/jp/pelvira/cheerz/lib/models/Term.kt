/*
 * Defines sentinel ids at the very bottom of the Long range that stand for ranking periods, and
 * isTerm tells whether an id is one of them.
 */
package jp.pelvira.cheerz.lib.models

/**
 * Constants for terms.
 */
object Term {
    /**
     * This has the same value as RANKING_THIS_MONTH, so the default period is this month.
     */
    const val RANKING_DEFAULT = Long.MIN_VALUE + 2

    const val RANKING_TODAY = Long.MIN_VALUE

    const val RANKING_YESTERDAY = Long.MIN_VALUE + 1

    const val RANKING_THIS_MONTH = Long.MIN_VALUE + 2

    const val RANKING_LAST_MONTH = Long.MIN_VALUE + 3

    fun isTerm(id: Long): Boolean {
        return id == RANKING_TODAY || id == RANKING_YESTERDAY || id == RANKING_THIS_MONTH
                || id == RANKING_LAST_MONTH
    }
}
