/*
 * Parses message box API responses with Gson. MessageBoxesReceive reads one point value, and
 * getPoint turns a missing Result into 0. MessageBoxesList parses raw message entries, and
 * getMessages filters them and converts the survivors into Message models. In that conversion,
 * times are scaled by 1000 and integer flags become booleans. fromJson must run first, because the
 * getters only read the parsed fields.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import jp.pelvira.cheerz.lib.models.Message

/**
 * Holds no state and only groups the two message box response classes.
 */
class ResponsesMessageBoxes {
    // MessageBoxesReceive
    class MessageBoxesReceive : Responses.Response() {

        companion object {
            fun fromJson(json: String): MessageBoxesReceive
                    = Gson().fromJson(json, MessageBoxesReceive::class.java)
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Only the point field is parsed from this response.
         */
        class Result {
            @SerializedName("point")
            var point: Int = 0
                private set
        }

        /**
         * Returns 0 both when Result is missing and when point is 0, so a caller cannot tell the
         * two apart.
         */
        fun getPoint(): Int = result?.point ?: 0
    }

    // MessageBoxesList
    class MessageBoxesList : Responses.Response() {

        companion object {
            fun fromJson(json: String): MessageBoxesList =
                    Gson().fromJson(json, MessageBoxesList::class.java)
        }

        @SerializedName("Result")
        var result: Result? = null
            private set

        class Result {

            @SerializedName("list")
            var list: List<InnerMessage>? = null
                private set
        }

        /**
         * type is nullable so that a missing type reaches Message.typeOf as null rather than 0.
         * Every other number defaults to 0 and every string defaults to empty.
         */
        class InnerMessage {

            @SerializedName("message_box_id")
            var message_box_id: Long = 0
                private set
            @SerializedName("type")
            var type: Int? = null
                private set
            @SerializedName("poster_id")
            var poster_id: Long = 0
                private set
            @SerializedName("name")
            val name: String = ""
            @SerializedName("image_url")
            val image_url: String = ""
            @SerializedName("group")
            var group: List<InnerGroup>? = null
                private set
            @SerializedName("title")
            val title: String = ""
            @SerializedName("text")
            val text: String = ""
            @SerializedName("link_title")
            val link_title: String = ""
            @SerializedName("url")
            val url: String = ""
            @SerializedName("body_image_url")
            val body_image_url: String = ""
            @SerializedName("start_at")
            var start_at: Long = 0
                private set
            @SerializedName("end_at")
            var end_at: Long = 0
                private set
            @SerializedName("poster_label_id")
            var poster_label_id: Long = 0
                private set
            @SerializedName("free_point")
            var free_point: Int = 0
                private set
            @SerializedName("item_id")
            var item_id: Long = 0
                private set
            @SerializedName("point_received")
            var point_received: Int = 0
                private set
            /**
             * Integer flag that getMessages turns into a boolean.
             */
            @SerializedName("read")
            var read: Int = 0
                private set
        }

        /**
         * Only name is copied into Message.Group. group_id is parsed but dropped.
         */
        class InnerGroup {
            @SerializedName("group_id")
            var group_id: Long = 0
                private set
            @SerializedName("name")
            val name: String = ""
        }

        /**
         * Skips an entry whose message_box_id is 0 or missing, and also one whose type
         * Message.typeOf maps to null. Order is otherwise kept. postedAt and startAt both come
         * from start_at, so start_at 1500000000 gives 1500000000000 for each. A missing group
         * array gives an empty groups list. pointReceived is true for any nonzero value, including
         * -1, while read is true only for values above 0, so -1 gives false.
         */
        fun getMessages(): List<Message> {
            val messages: MutableList<Message> = mutableListOf()
            result?.list?.forEach { message ->
                val type = Message.typeOf(message.type)
                if (message.message_box_id != 0L && type != null) {
                    messages.add(Message(
                            messageId = message.message_box_id,
                            intType = message.type,
                            type = type,
                            bodyImageUrl = message.body_image_url,
                            titleHtml = message.title,
                            text = message.text,
                            link = Message.Link(
                                    title = message.link_title,
                                    url = message.url
                            ),
                            startAt = message.start_at * 1000,
                            endAt = message.end_at * 1000,
                            postedAt = message.start_at * 1000,
                            labelId = message.poster_label_id,
                            itemId = message.item_id,
                            freePoint = message.free_point,
                            poster = Message.Poster(
                                    posterId = message.poster_id,
                                    name = message.name,
                                    imageUrl = message.image_url,
                                    groups = if (message.group != null)
                                        mutableListOf<Message.Group>().also { groups ->
                                            message.group?.forEach { group ->
                                                groups.add(Message.Group(group.name))
                                            }
                                        } else mutableListOf()
                            ),
                            pointReceived = message.point_received != 0,
                            read = message.read > 0
                    ))
                }
            }

            // Empty when Result or its list is absent, or when every entry was filtered out.
            return messages
        }
    }

}
