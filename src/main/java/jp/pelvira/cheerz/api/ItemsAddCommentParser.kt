/*
 * Parses the add-comment response and returns the Long from getCommentId().
 */
package jp.pelvira.cheerz.api

internal object ItemsAddCommentParser : (String)-> Long {
    override fun invoke(json: String) = ResponsesItems.ItemsAddComment.fromJson(json).getCommentId()
}
