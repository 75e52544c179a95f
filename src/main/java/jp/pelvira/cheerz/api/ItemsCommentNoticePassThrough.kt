/*
 * Returns the response string untouched, with no parsing done.
 */
package jp.pelvira.cheerz.api

internal object ItemsCommentNoticePassThrough : (String)->String {
    override fun invoke(json: String) = json
}
