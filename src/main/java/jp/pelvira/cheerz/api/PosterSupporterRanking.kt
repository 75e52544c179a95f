/*
 * Parses a poster supporter-ranking response and returns its supporters as a list of Supporter
 * models.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Supporter

internal object PosterSupporterRanking : (String) -> List<Supporter> {
    override fun invoke(json: String): List<Supporter> {
        return ResponsesPosters.PostersSupporterRanking
                .fromJson(json)
                .getSupporters()
    }
}
