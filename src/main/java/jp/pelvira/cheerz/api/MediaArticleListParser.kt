/*
 * Parses the article list response and wraps it in a MediaArticle.Holder with toArticleHolder().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.MediaArticle

internal object MediaArticleListParser : (String)-> MediaArticle.Holder {
    override fun invoke(json: String) = ResponsesMediaArticle.MediaArticleList.fromJson(json).toArticleHolder()
}
