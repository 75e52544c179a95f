/*
 * Parses the streaming list response and returns its items from getItems().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Item

internal object ItemsStreamingListParser : (String)->List<Item> {
    override fun invoke(json: String) = ResponsesItems.ItemsStreamingList.fromJson(json).getItems()
}
