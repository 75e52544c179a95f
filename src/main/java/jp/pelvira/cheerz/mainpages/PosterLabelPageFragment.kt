/*
 * Shows the feed filtered to a single poster label, identified by the fragment's category id,
 * together with that label's pickups. onLoadInit replaces the list with the first page of items.
 * onLoadMore appends the items that come before the last one shown. Both loads pass feedView and
 * refreshLayout to the task.
 */
package jp.pelvira.cheerz.mainpages

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.models.Pickup

class PosterLabelPageFragment : AbstractFeedPageFragment() {

    override val sheetName: String
        get() = "イベント開催中フィード(${category.name})"

    override fun loadPickups() {
        // The label id is passed as the second argument, and the other ids are 0.
        ApiTask2<List<Pickup>>(this, ApiTask.Failed.Toast,
            { context -> Backend.sharedInstance(context).itemsPickup(0L, category.id, 0L, 0L) })
            .onSuccess { addPickups(it) }
            .execute()
    }

    override fun onLoadInit() {
        feedView.showHeader()

        ApiTask2<List<Item>>(this, ApiTask.Failed.Toast) { context ->
            Backend.sharedInstance(context).itemsFeed(FeedConf()
                .setPosterLabelId(category.id)
                .setVoiceOnly(isVoiceOnly))
        }.onSuccess { items ->
            feedView.resetItems(items)
        }.with(feedView, refreshLayout)
            .execute()
    }

    override fun onLoadMore() {
        val last = feedView.getLast()

        // With nothing shown there is no item to page from, so a fresh first load runs instead.
        if (last == null) {
            onLoadInit()
            return
        }

        ApiTask2<List<Item>>(this, ApiTask.Failed.Toast) { context ->
            Backend.sharedInstance(context).itemsFeed(FeedConf()
                .setPosterLabelId(category.id)
                .setVoiceOnly(isVoiceOnly).before(last))
        }.onSuccess { items ->
            feedView.addItems(items)
        }.with(feedView, refreshLayout)
            .execute()
    }

    companion object {
        /**
         * Title and label are put into the fragment's arguments, which the platform keeps when it
         * recreates the fragment.
         */
        fun newInstance(title: String, label: ContentCategory): PosterLabelPageFragment {
            return with(PosterLabelPageFragment()) {
                arguments = AbstractFeedPageFragment.createArgument(title, label)
                this
            }
        }
    }
}
