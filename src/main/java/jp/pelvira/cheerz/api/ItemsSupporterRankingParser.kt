/*
 * Parses the supporter ranking response and returns the Supporter list from toSupporters().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Supporter

internal object ItemsSupporterRankingParser : (String)->List<Supporter> {
    override fun invoke(json: String) = ResponsesItems.ItemsSupporterRanking.fromJson(json).toSupporters()
}
