/*
 * Parses a point-purchase list response and returns it as a map from string keys to Points.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.Points

internal object UsersPointPurchaseList : (String) -> Map<String, Points> {
    override fun invoke(json: String): Map<String, Points> {
        return ResponsesUsers.UsersPointPurchaseList
                .fromJson(json)
                .getMap()
    }
}
