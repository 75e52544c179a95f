/*
 * Deserializes a mute-list response with Gson and turns it into MuteUser objects; getItems walks
 * Result.list and builds one MuteUser from each nested user's id, name and image_url.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.lib.models.MuteUser

class ResponsePosterUserMute {

    class MuteList : Responses.Response() {

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Entries whose user object is null are skipped, so the result can be shorter than the
         * JSON list, and a missing Result or list yields an empty list.
         */
        fun getItems(): List<MuteUser> {
            return mutableListOf<MuteUser>().also { list ->
                result?.list?.map { item ->
                    item.user?.let {
                        list.add(
                            MuteUser(it.id, it.name, it.image_url)
                        )
                    }
                }
            }
        }

        class Result {
            var list: List<InnerUser>? = null
                private set
        }

        class InnerUser {
            var user: InnerUserData? = null
                private set
        }

        class InnerUserData {
            var id: Long = 0
                private set
            val name = ""
            val image_url = ""
        }

        companion object {

            fun fromJson(json: String): MuteList {
                return Gson().fromJson(json, MuteList::class.java)
            }
        }

    }
}
