/*
 * Ignores the response text and returns the articleId given at construction.
 */
package jp.pelvira.cheerz.api

internal class MediaArticlePointConsumptionId(private val articleId: Long) : (String)-> Long {
    override fun invoke(it: String) = articleId
}
