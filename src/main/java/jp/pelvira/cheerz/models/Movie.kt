/*
 * Movie metadata with its linked groups.
 */
package jp.pelvira.cheerz.models

class Movie(val newsId: Long,
            val postedAt: Long,
            val url: String,
            val title: String,
            val thumbnailUrl: String,
            val length: Long,
            val groups: List<Group>) {

    /**
     * With no groups the result is "". With one group it is the bare name, which may be null. With
     * more groups only the first name is wrapped in prefix and suffix.
     */
    fun getGroupCaption(prefix: String, suffix: String): String? {
        return when (groups.size) {
            0 -> ""
            1 -> groups[0].name
            else -> prefix + groups[0].name + suffix
        }
    }

    class Group(val groupId: Long, val name: String?) {
        private constructor(): this(0, null)
    }
}
