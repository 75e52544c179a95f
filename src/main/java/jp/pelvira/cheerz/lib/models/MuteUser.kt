/*
 * An immutable muted-user record whose data class equality compares all three fields.
 */
package jp.pelvira.cheerz.lib.models

data class MuteUser(
    val userId: Long,
    val name: String,
    val imageUrl: String
) {
}
