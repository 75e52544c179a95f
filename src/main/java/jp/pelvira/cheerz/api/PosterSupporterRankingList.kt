/*
 * Parses a supporter-ranking list response and returns the ranking events it contains as
 * Supporter.Event objects.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Supporter

internal object PosterSupporterRankingList : (String) -> List<Supporter.Event> {
    override fun invoke(json: String): List<Supporter.Event> {
        return ResponsesPosters.PostersSupporterRankingList
                .fromJson(json)
                .getEvents()
    }
}
