/*
 * Parses a cheer-summary response and converts it into a list of CheerSummary entries.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.CheerSummary

internal object UsersCheerSummary : (String) -> List<CheerSummary> {
    override fun invoke(json: String): List<CheerSummary> {
        return ResponsesUsers.UsersCheerSummary
                .fromJson(json)
                .toSummaries()
    }
}
