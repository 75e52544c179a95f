/*
 * Parses the pickup response and turns it into Pickup objects with toPickups().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.Pickup

internal object ItemsPickupParser : (String)->List<Pickup> {
    override fun invoke(json: String) = ResponsesItems.ItemsPickup.fromJson(json).toPickups()
}
