/*
 * Holds one message entry with its poster, link and timing fields, marked for Parceler so the
 * wrapper classes below can flatten it into an Android Parcel. Every field has a default, which
 * lets those wrappers build an empty instance first and fill its fields afterwards.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
class Message(val messageId: Long = 0,
              val intType: Int? = 0,
              val type: Type = Type.Message,
              val bodyImageUrl: String = "",
              val titleHtml: String = "",
              val text: String = "",
              val link: Link = Link(),
              val startAt: Long = 0,
              val endAt: Long = 0,
              val postedAt: Long = 0,
              val labelId: Long = 0,
              val itemId: Long = 0,
              val freePoint: Int = 0,
              val poster: Poster = Poster(),
              var pointReceived: Boolean = false,
              var read: Boolean = false) {

    companion object {
        /**
         * Maps the codes 1 to 7 onto Type in declaration order, so 3 gives Event; any other value,
         * and null, gives null.
         */
        fun typeOf(type: Int?) = when (type) {
            1 -> Type.Message
            2 -> Type.Poster
            3 -> Type.Event
            4 -> Type.Prize
            5 -> Type.ReadComment
            6 -> Type.Magazine
            7 -> Type.SupportMagazine
            else -> null
        }
    }

    enum class Type {
        Message,
        Poster,
        Event,
        Prize,
        ReadComment,
        Magazine,
        SupportMagazine,
    }

    @Parcel
    data class Poster (
            val posterId: Long = 0,
            val name: String = "",
            val imageUrl: String = "",
            val groups: List<Group> = ArrayList()) {

        /**
         * Joins group names with a slash, so groups named A and B give A/B and an empty list gives
         * an empty string.
         */
        val groupCaption: String
            get() = groups.joinToString(separator = "/", transform = { it.name })
    }

    @Parcel data class Group(val name: String = "")
    @Parcel data class Link(val title: String = "", val url: String = "")

    fun readIt() {
        read = true
    }

}
