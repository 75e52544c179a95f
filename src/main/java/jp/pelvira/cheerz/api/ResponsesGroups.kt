/*
 * Parses a group detail body with Gson and converts it into a Group with its member list. toGroup
 * always returns a Group, using 0 and empty strings when Result or a field is missing. It then
 * appends one Member for each poster that has a poster_id.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.lib.models.Group

class ResponsesGroups {
    class GroupsDetail : Responses.Response() {
        companion object {
            fun fromJson(json: String): GroupsDetail {
                return Gson().fromJson(json, GroupsDetail::class.java)
            }
        }

        class Result {
            var group_id: Long = 0
            var name: String? = null
            var name_ruby: String? = null
            var s_image_url: String? = null
            var image_url: String? = null
            var official_url: String? = null
            var posters: List<InnerPoster>? = null
        }

        class InnerPoster {
            var poster_id: Long? = null
            var name: String? = null
            var name_ruby: String? = null
            var image_url: String? = null
        }

        @SerializedName("Result")
        var result: Result? = null

        /**
         * imageUrl is taken from s_image_url. Members are appended to the new Group's members in
         * JSON order, so posters with ids 3, null and 8 give two members. Their null names and
         * URLs become empty strings.
         */
        fun toGroup(): Group {
            return Group.create(
                groupId = result?.group_id ?: 0,
                name = result?.name ?: "",
                nameRuby = result?.name_ruby ?: "",
                imageUrl = result?.s_image_url ?: "",
                officialUrl = result?.official_url ?: ""
            ).apply {
                if (result != null) {
                    result?.posters?.forEach {
                        it.poster_id?.let { id ->
                            members.add(
                                Group.Member.create(
                                    id,
                                    it.name ?: "",
                                    it.name_ruby ?: "",
                                    it.image_url ?: ""
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
