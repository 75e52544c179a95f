/*
 * Parses a bonus-point response and returns the number of points it reports as added.
 */
package jp.pelvira.cheerz.api

internal object UsersReceiveBonusPoint : (String)  -> Int {
    override fun invoke(json: String): Int {
        return ResponsesUsers.UsersReceiveBonusPoint
                .fromJson(json)
                .getAddedPoint()
    }
}
