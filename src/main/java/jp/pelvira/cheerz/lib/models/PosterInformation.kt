/*
 * Immutable value holders that group poster events and informational notices; PosterInformation
 * only bundles the two lists, and the nested Event and Information classes carry plain fields with
 * no behavior or checks.
 */
package jp.pelvira.cheerz.lib.models

data class PosterInformation(val events: List<Event>, val informations: List<Information>) {

    data class Event(val posterLabelId: Long,
                     val name: String,
                     val shortName: String,
                     val eventUrl: String,
                     val startAt: Long,
                     val endAt: Long,
                     val imageUrl: String)

    data class Information(val title: String,
                           val message: String,
                           val startDate: String,
                           val linkUrl: String,
                           val imageUrl: String)
}
