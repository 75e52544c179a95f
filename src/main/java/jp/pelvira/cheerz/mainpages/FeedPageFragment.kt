/*
 * Shows the feed of one content category, fetching pickups and feed pages in the background
 * through ApiTask2 and Backend and handing them to the inherited feedView. onLoadInit replaces the
 * list with the first page, and onLoadMore appends the page before the last shown item. When the
 * list is empty, onLoadMore falls back to onLoadInit. Both feed requests set the same voice-only
 * flag and category id, so later pages keep the filter of the first.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.lib.models.ContentCategory

/**
 * タブごとに表示する特設ページ用のFragment
 */
class FeedPageFragment : AbstractFeedPageFragment() {
    override val sheetName: String
        get() = "特設フィードタブ(${category.name})"

    override fun loadPickups() {
        // The category id goes in the first of the four id slots of itemsPickup, and the other
        // three are zero.
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
            Backend.sharedInstance(context).itemsPickup(category.id, 0L, 0L, 0L)
        }.onSuccess {
            addPickups(it)
        }.execute()
    }

    override fun onLoadInit() {
        feedView.showHeader()
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
            Backend.sharedInstance(context).itemsFeed(
                FeedConf().setVoiceOnly(isVoiceOnly).setCategoryId(category.id)
            )
        }.onSuccess {
            feedView.resetItems(it)
        }.with(feedView, refreshLayout).execute()
    }

    override fun onLoadMore() {
        val last = feedView.getLast()
        if (last == null) {
            onLoadInit()
        } else {
            ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
                Backend.sharedInstance(context).itemsFeed(
                    FeedConf().setVoiceOnly(isVoiceOnly).setCategoryId(category.id).before(last)
                )
            }.onSuccess { items ->
                feedView.addItems(items)
            }.with(feedView, refreshLayout).execute()
        }
    }

    companion object {
        fun newInstance(title: String, category: ContentCategory): FeedPageFragment {
            val fragment = FeedPageFragment()
            val bundle = createArgument(title, category)
            fragment.arguments = bundle
            return fragment
        }
    }
}
