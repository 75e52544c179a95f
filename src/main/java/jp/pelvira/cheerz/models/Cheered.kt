/*
 * Cheer result for an item: counts, optional error and thanks message.
 */
package jp.pelvira.cheerz.models

data class Cheered(
    val itemId: Long,
    val count: Int,
    val myCount: Int,
    val error: String?,
    val message: ThanksMessage
)
