/*
 * Parses the response with CommunityThreadCommentAdd.fromJson and returns its added value,
 * throwing NullPointerException if that is null.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.CommentAdded

internal object CommunityThreadCommentAddParser : (String)-> CommentAdded {
    override fun invoke(json: String) = ResponsesCommunity.CommunityThreadCommentAdd.fromJson(json).added!!
}
