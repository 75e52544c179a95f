/*
 * Group and its nested Member are plain data holders marked with @Parcel so the Parcelable
 * wrappers can serialize them. The create factories build instances, and a Group always starts
 * with an empty member list that callers fill through the mutable ArrayList.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
data class Group(
        val groupId: Long,
        val name: String,
        val nameRuby: String,
        val imageUrl: String,
        val officialUrl: String,
        val members: ArrayList<Group.Member>
) {

    // No-arg constructor used by Parceler when rebuilding the instance
    private constructor() : this(0L, "", "", "", "", ArrayList<Group.Member>())

    @Parcel
    data class Member(
        val posterId: Long,
        val name: String,
        val nameRuby: String,
        val imageUrl: String
    ) {

        // No-arg constructor used by Parceler when rebuilding the instance
        private constructor() : this(0L, "", "", "")

        companion object {

            // Forwards its arguments unchanged to the primary constructor.
            fun create(
                    posterId: Long,
                    name: String,
                    nameRuby: String,
                    imageUrl: String
            ): Member {
                return Member(posterId, name, nameRuby, imageUrl)
            }
        }
    }

    companion object {

        /**
         * Takes no member argument; the list is created empty here and can be filled later with
         * add, since only the reference is val.
         */
        fun create(
            groupId: Long,
            name: String,
            nameRuby: String,
            imageUrl: String,
            officialUrl: String
        ): Group {
            return Group(groupId, name, nameRuby, imageUrl, officialUrl, ArrayList<Group.Member>())
        }
    }
}
