/*
 * Represents a time window with its recovery cost. Holder keeps these windows behind its own lock,
 * so adding, replacing and looking up can come from different threads.
 */
package jp.pelvira.cheerz.models

/**
 * A window from start to end (milliseconds) in which recovering a cheer costs point points.
 */
data class RecoveryPoint(val start: Long, val end: Long, val point: Int) {

    class Holder {
        private val points = mutableListOf<RecoveryPoint>()

        @Synchronized
        fun addPoint(start: Long, end: Long, point: Int) {
            points.add(RecoveryPoint(start, end, point))
        }

        /**
         * Snapshots other's list before clearing, so replace(this) keeps its windows instead of
         * clearing the list it is about to copy.
         */
        @Synchronized
        fun replace(other: Holder) {
            val copy = other.points.toList()
            points.clear()
            points.addAll(copy)
        }

        /**
         * The window holding the present time, or null outside every window.
         */
        @Synchronized
        fun current(): RecoveryPoint? {
            val now = System.currentTimeMillis()
            // Start is inclusive and end exclusive; when windows overlap, the one added first
            // wins.
            return points.firstOrNull { now >= it.start && now < it.end }
        }
    }
}
