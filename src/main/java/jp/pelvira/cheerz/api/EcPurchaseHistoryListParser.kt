/*
 * Parses the purchase history response and returns the list from getItems().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.EcPurchaseItem

internal object EcPurchaseHistoryListParser : (String) -> List<EcPurchaseItem> {
    override fun invoke(json: String) = ResponseEcPurchaseItems.ItemsList.fromJson(json).getItems()
}
