/*
 * Parses the article response and returns getArticle(), throwing NullPointerException if that is
 * null.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.MediaArticle

internal object MediaArticleArticleParser : (String)-> MediaArticle {
    override fun invoke(json: String) = ResponsesMediaArticle.MediaArticleArticle.fromJson(json).getArticle()!!
}
