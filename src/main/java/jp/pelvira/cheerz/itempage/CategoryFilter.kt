/*
 * Keeps the content categories whose id bits overlap the poster category mask of the item.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Item

/**
 * Usable directly as a predicate, for example in a filter call.
 */
class CategoryFilter(private val item: Item) : (ContentCategory) -> Boolean {
    override fun invoke(category: ContentCategory): Boolean {
        // Bit-flag match: id 4 and mask 6 share bit 4; id 0 never matches.
        return (category.id and item.poster.contentCategory) != 0L
    }
}
