/*
 * Parses the feed response and returns the item list from getItems().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Item

internal object ItemsFeedParser : (String)->List<Item> {
    override fun invoke(json: String) = ResponsesItems.ItemsFeed.fromJson(json).getItems()
}
