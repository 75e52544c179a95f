/*
 * Parses event API bodies with Gson into shared mirror classes and turns each event into an
 * EventSummary. EventsDetail and EventsList differ only in the shape of Result, which holds one
 * event or a list. Both hand each event to createEvent in EventsBase, which calls createPoster for
 * every poster entry. Entries the converters cannot use are dropped instead of raising errors: an
 * event with an unknown type or status or no poster label, or a poster with no id. Nullable
 * strings become empty strings, and start and end times are multiplied by 1000.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.models.EventSummary

class ResponsesEvents {
    /**
     * Holds the JSON mirror types and the conversion shared by both event responses; createEvent
     * is protected, so only subclasses call it.
     */
    open class EventsBase : Responses.Response() {
        class Poster {
            val name = ""
            var poster_id: Long? = null
            var rank = 0
            var image_url: String? = null
            var is_favorite = 0
            var post_count = 0
            var post_rank = 0
            var group: List<Group>? = null
            var supporters: List<Supporter>? = null
        }

        class Group {
            var group_id: Long = 0
            val name = ""
            val name_ruby = ""
            var official_url: String? = null
        }

        class Supporter {
            var rank = 0
            val image_url = ""
        }

        class Event {
            var poster_label_id: Long? = null
            var item_label_id: Long = 0
            /**
             * -1 stays here when the JSON has no type key, and the same holds for status; the
             * value is still passed to typeOf or statusOf like any other code.
             */
            val type = -1
            val name = ""
            val description = ""
            var image_url: String? = null
            var width = 0
            var height = 0
            var start_time: Long = 0
            var end_time: Long = 0
            val status = -1
            val target_description = ""
            var target_rank = 0
            var supporter_target_rank = 0
            var event_url: String? = null
            var event_report_url: String? = null
            var twitter_text: String? = null
            /**
             * posters_detail fills EventSummary's full poster list and posters fills its second,
             * lighter list; both go through createPoster the same way.
             */
            var posters_detail: List<Poster>? = null
            var posters: List<Poster>? = null
        }

        /**
         * Returns null when typeOf or statusOf yields null or poster_label_id is absent. These are
         * the only rejections, since every other field has a default. Poster lists keep server
         * order but lose entries without a poster_id, so detail posters with ids 5, null and 9
         * yield two. Times are scaled by 1000, so a start_time of 1700000000 becomes
         * 1700000000000.
         */
        protected fun createEvent(event: Event): EventSummary? {
            val type = EventSummary.typeOf(event.type)
            val status = EventSummary.statusOf(event.status)
            val posterLabelId = event.poster_label_id
            if (type == null || status == null || posterLabelId == null) {
                return null
            }
            val posters = arrayListOf<EventSummary.Poster>()
            val detailPosters = event.posters_detail
            if (detailPosters != null) {
                for (poster in detailPosters) {
                    val p = createPoster(poster)
                    if (p != null) {
                        posters.add(p)
                    }
                }
            }
            val lightPosters = arrayListOf<EventSummary.Poster>()
            val thumbnailPosters = event.posters
            if (thumbnailPosters != null) {
                for (poster in thumbnailPosters) {
                    val p = createPoster(poster)
                    if (p != null) {
                        lightPosters.add(p)
                    }
                }
            }
            // Arguments are positional, so their order must match EventSummary's constructor;
            // swapping two Long or Int values would still compile and silently mix up fields.
            return EventSummary(
                type,
                status,
                posterLabelId,
                event.item_label_id,
                event.name,
                event.description,
                event.image_url ?: "",
                event.width,
                event.height,
                event.event_url ?: "",
                event.event_report_url ?: "",
                event.start_time * 1000,
                event.end_time * 1000,
                event.target_rank,
                event.target_description,
                event.supporter_target_rank,
                event.twitter_text ?: "",
                posters,
                lightPosters
            )
        }

        /**
         * Returns null for a poster with no poster_id; null group or supporter lists give empty
         * lists. is_favorite counts as true for any nonzero value, unlike the greater-than-zero
         * checks in the community responses.
         */
        private fun createPoster(poster: Poster): EventSummary.Poster? {
            val posterId = poster.poster_id
            if (posterId == null) {
                return null
            }
            val groups = arrayListOf<EventSummary.Group>()
            val supporters = arrayListOf<EventSummary.Supporter>()
            val posterGroups = poster.group
            if (posterGroups != null) {
                for (group in posterGroups) {
                    groups.add(
                        EventSummary.Group(
                            groupId = group.group_id,
                            name = group.name
                        )
                    )
                }
            }
            val posterSupporters = poster.supporters
            if (posterSupporters != null) {
                for (supporter in posterSupporters) {
                    supporters.add(
                        EventSummary.Supporter(
                            rank = supporter.rank,
                            imageUrl = supporter.image_url
                        )
                    )
                }
            }
            return EventSummary.Poster(
                posterId = posterId,
                rank = poster.rank,
                name = poster.name,
                imageUrl = poster.image_url ?: "",
                isFavorite = poster.is_favorite != 0,
                postCount = poster.post_count,
                postRank = poster.post_rank,
                groups = groups,
                supporters = supporters
            )
        }
    }

    class EventsDetail : EventsBase() {
        companion object {
            fun fromJson(json: String): EventsDetail {
                return Gson().fromJson(json, EventsDetail::class.java)
            }
        }

        class Result {
            var event: Event? = null
        }

        @SerializedName("Result")
        var result: Result? = null

        val event: EventSummary
            get() {
                // Never null: a missing Result, a missing event or an event that createEvent
                // rejects all fall back to EventSummary.createNone().
                return result?.event?.let { createEvent(it) } ?: EventSummary.createNone()
            }
    }

    class EventsList : EventsBase() {
        companion object {
            fun fromJson(json: String): EventsList {
                return Gson().fromJson(json, EventsList::class.java)
            }
        }

        class Result {
            var events: List<Event>? = null
        }

        @SerializedName("Result")
        var result: Result? = null

        val events: List<EventSummary>
            get() {
                // Rejected events are left out, so the list can be shorter than the JSON array; a
                // missing Result or events key gives an empty list.
                return result?.events?.mapNotNull { createEvent(it) } ?: arrayListOf()
            }
    }
}
