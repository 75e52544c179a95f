/*
 * Shows the feed narrowed to one item label, loading pickups and feed pages the same way as
 * FeedPageFragment, but with category.id sent as a label id instead of a category id. onLoadInit
 * replaces the list with the first page. onLoadMore appends the page before the last shown item,
 * or starts over when the list is empty. Both feed requests set the same label id and voice-only
 * flag.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.lib.models.ContentCategory

/**
 * アイテムラベルで絞りこまれたフィードを表示するFragment
 */
class ItemLabelPageFragment : AbstractFeedPageFragment() {
    override val sheetName: String
        get() = "アイテムラベルで絞りこまれたフィード(" + getString(
            R.string.hash_with,
            category.name
        ) + ")"

    override fun loadPickups() {
        // Here the id fills the third of the four id slots of itemsPickup, not the first as in
        // FeedPageFragment; the other slots are zero.
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
            Backend.sharedInstance(context).itemsPickup(0L, 0L, category.id, 0L)
        }.onSuccess { pickups ->
            addPickups(pickups)
        }.execute()
    }

    public override fun onLoadInit() {
        feedView.showHeader()
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
            Backend.sharedInstance(context).itemsFeed(
                FeedConf().setLabelId(category.id).setVoiceOnly(isVoiceOnly)
            )
        }.onSuccess { items ->
            feedView.resetItems(items)
        }.with(feedView, refreshLayout).execute()
    }

    public override fun onLoadMore() {
        val last = feedView.getLast()
        if (last == null) {
            onLoadInit()
        } else {
            ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
                Backend.sharedInstance(context).itemsFeed(
                    FeedConf().setLabelId(category.id).setVoiceOnly(isVoiceOnly).before(last)
                )
            }.onSuccess { items ->
                feedView.addItems(items)
            }.with(feedView, refreshLayout).execute()
        }
    }

    companion object {
        /**
         * アイテムラベルから検索されたページを表示するFragmentインスタンスを取得
         * @param title タイトル
         * @param label アイテムラベル情報
         */
        fun newInstance(title: String, label: ContentCategory): ItemLabelPageFragment {
            val fragment = ItemLabelPageFragment()
            fragment.arguments = createArgument(title, label)
            return fragment
        }
    }
}
