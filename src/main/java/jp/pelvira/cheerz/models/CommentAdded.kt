/*
 * Ids of a newly added comment and its parent.
 */
package jp.pelvira.cheerz.models

data class CommentAdded(
    val commentId: Long,
    val parentId: Long
)
