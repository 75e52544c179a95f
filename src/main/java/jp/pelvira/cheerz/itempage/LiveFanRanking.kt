/*
 * Groups two views of the live fan ranking section, each looked up with Views.bind against the
 * given view factory by resource id.
 */
package jp.pelvira.cheerz.itempage

import android.view.View
import android.widget.LinearLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.itempage.ItemPagerAdapter.ViewFactory

class LiveFanRanking(private val viewFactory: ViewFactory)
{
	val layout: View by Views.bind(viewFactory, R.id.live_ranking_layout)
	val ranks: LinearLayout by Views.bind(viewFactory, R.id.live_rankings)

}
