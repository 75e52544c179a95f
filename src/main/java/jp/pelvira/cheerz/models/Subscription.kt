package jp.pelvira.cheerz.models

/**
 * Immutable snapshot of one subscription, holding supporter status and timestamps, the backed
 * poster and its groups.
 */
data class Subscription(
    val user: User,
    val poster: Poster,
    val group: List<Group>
) {
    data class User(
        val supporterNo: Int,
        val backedPrice: Int,
        val createdAt: Long,
        val nextUpdateAt: Long,
        val renewError: Boolean,
        val graceDate: Long
    )

    data class Poster(
        val posterId: Long,
        val name : String,
        val imageUrl: String,
        val thumbnailUrl: String,
        val supporterName: String
    )

    data class Group(
        val groupId: Long,
        val name: String
    )
}
