/*
 * Parses a news video JSON body with Gson into NewsVideo and converts it into Movie models.
 * fromJson builds the object, and toMovies then walks result.list, dropping incomplete entries and
 * filling defaults for the rest.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.models.Movie

class ResponsesNews {
    class NewsVideo : Responses.Response() {
        class Result {
            var list: List<InnerItem>? = null
            private set
        }

        /**
         * Properties match the snake_case JSON keys by name, and Gson fills them through
         * reflection, so the private setters don't block parsing; an absent key leaves null, or 0
         * for sec and start_at.
         */
        class InnerItem {
            var news_video_id: Long? = null
            private set
            var group: Group? = null
            private set
            var title: String? = null
            private set
            var video_service: String? = null
            private set
            var thumbnail_url: String? = null
            private set
            var sec: Int = 0
            private set
            var start_at: Long = 0
            private set
            var url: String? = null
            private set
        }

        class Group {
            var group_id: Long? = null
            private set
            var name: String? = null
            private set
            var name_ruby: String? = null
            private set
        }

        @SerializedName("Result")
        var result: Result? = null
        private set

        /**
         * Returns Movies in list order, one for each entry that has both news_video_id and url; a
         * missing result or list gives an empty list.
         */
        fun toMovies(): List<Movie> {
            val movies = arrayListOf<Movie>()
            val inItems = result?.list
            inItems?.forEachIndexed { idx, inItem ->
                val news_video_id = inItem.news_video_id
                val url = inItem.url
                if (news_video_id != null && url != null) {
                    // start_at 1600 becomes 1600000, and a null title or thumbnail_url becomes an
                    // empty string.
                    val item = Movie(
                            news_video_id,
                            inItem.start_at * 1000, // sec -> msec
                            url,
                            inItem.title ?: "",
                            inItem.thumbnail_url ?: "",
                            inItem.sec.toLong(),
                            mutableListOf<Movie.Group>().apply {
                                // The group list holds at most one element, added only when group
                                // and group_id are both present; the group name may still be null.
                                val id = inItem.group?.group_id
                                if (id != null) {
                                    inItem.group?.let { group ->
                                        add(Movie.Group(id, group.name))
                                    }
                                }
                            }
                    )
                    movies.add(item)
                }
            }
            return movies
        }

        companion object {
            fun fromJson(json: String): NewsVideo {
                return Gson().fromJson(json, NewsVideo::class.java)
            }
        }
    }
}
