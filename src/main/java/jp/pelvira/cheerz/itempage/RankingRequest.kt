/*
 * Background call that fetches the supporter ranking for one item, as a list in the order the
 * backend gives.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Supporter

class RankingRequest(val itemId: Long): Function1<Context, List<Supporter>>
{
	override fun invoke(it: Context): List<Supporter>
	{
		// Backend.sharedInstance needs a Context, which is why the ranking fetch takes one.
		return Backend.sharedInstance(it).itemsSupporterRanking(itemId)
	}
}
