/*
 * Holds one event's summary as an immutable value: its type and status, label ids, text and image
 * fields, start and end times, targets, and two lists of posters. Each poster carries its groups
 * and its ranked supporters. The companion object turns integer codes into the Type and Status
 * enums, returning null for unknown codes. It also builds an empty placeholder summary.
 */
package jp.pelvira.cheerz.models

data class EventSummary(
    val type: EventSummary.Type,
    val status: EventSummary.Status,
    val posterLabelId: Long,
    val itemLabelId: Long,
    val name: String,
    val description: String,
    val imageUrl: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val detailUrl: String,
    val reportUrl: String,
    val startTime: Long,
    val endTime: Long,
    val targetCount: Int,
    val targetDescription: String,
    val supporterTargetCount: Int,
    val twitterText: String,
    val posters: List<EventSummary.Poster>,
    val posterList: List<EventSummary.Poster>
) {
    /**
     * Only `posters` is checked, not `posterList`, so a favorite that appears only in `posterList`
     * gives false; an empty `posters` list also gives false.
     */
    val hasFavorite: Boolean
        get() = posters.any { it.isFavorite }

    enum class Type {
        None,
        Ranking,
        Present,
        Audition
    }

    enum class Status {
        Announce,
        Doing,
        Final,
        Tabulation,
        Result,
        Done,
        Report
    }

    data class Poster(
        val posterId: Long,
        val rank: Int,
        val name: String,
        val imageUrl: String,
        val isFavorite: Boolean,
        val postCount: Int,
        val postRank: Int,
        val groups: List<EventSummary.Group>,
        val supporters: List<EventSummary.Supporter>
    )

    data class Supporter(
        val rank: Int,
        val imageUrl: String
    )

    data class Group(
        val groupId: Long,
        val name: String
    )

    companion object {

        /**
         * Several codes share one constant: 0, 1 and 2 all give Ranking, and 5 gives None, so
         * typeOf(2) is Ranking. Any other code, such as 7, gives null and leaves the fallback to
         * the caller.
         */
        fun typeOf(type: Int): EventSummary.Type? = when (type) {
            0, 1, 2 -> EventSummary.Type.Ranking
            3 -> EventSummary.Type.Present
            4 -> EventSummary.Type.Audition
            5 -> EventSummary.Type.None
            else -> null
        }

        /**
         * Codes 0 to 6 map to the constants in their declared order, so statusOf(3) is Tabulation.
         * Any code outside that range gives null.
         */
        fun statusOf(status: Int): EventSummary.Status? = when (status) {
            0 -> EventSummary.Status.Announce
            1 -> EventSummary.Status.Doing
            2 -> EventSummary.Status.Final
            3 -> EventSummary.Status.Tabulation
            4 -> EventSummary.Status.Result
            5 -> EventSummary.Status.Done
            6 -> EventSummary.Status.Report
            else -> null
        }

        /**
         * Builds a placeholder with Type.None and Status.Done, zero for every id, size, time and
         * count, empty strings, and two new empty lists, so hasFavorite is false.
         */
        fun createNone(): EventSummary = EventSummary(
            EventSummary.Type.None,
            EventSummary.Status.Done,
            0,
            0,
            "",
            "",
            "",
            0,
            0,
            "",
            "",
            0,
            0,
            0,
            "",
            0,
            "",
            ArrayList(),
            ArrayList()
        )
    }
}
