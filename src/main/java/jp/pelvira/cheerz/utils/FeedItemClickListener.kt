/*
 * Routes taps on feed rows to the right screen. Rows carrying an ad are dispatched by ad type to
 * an outside viewer, an artist page, a unit page or a ranking. Ordinary rows open the item pager
 * over the feed's whole current list. The category passed in only matters for event ads, where it
 * feeds the ranking screen.
 */
package jp.pelvira.cheerz.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.PosterLabel
import jp.pelvira.cheerz.lib.views.FeedView

class FeedItemClickListener(
        private val activity: Activity,
        private val feedView: FeedView,
        category: ContentCategory?,
        private val screenName: String
) : FeedView.OnItemClickListener {

    /**
     * A null category, or one not marked as at summary, is replaced by an empty one, so openEvent
     * never sees null.
     */
    private var category: ContentCategory = if (category == null || !category.isAtSummary) {
        ContentCategory.createEmpty()
    } else {
        category
    }

    override fun onItemClick(view: View, item: Item, position: Int) {
        val ad = item.ad
        if (ad != null) {
            when (ad.type) {
                Item.AdType.Ad -> openAd(ad)
                Item.AdType.Announce -> openAnnounce(ad)
                Item.AdType.Poster -> openPoster(item.poster)
                // Group and event ads read the first group or label, so such items must carry at
                // least one, or the index lookup throws.
                Item.AdType.Group -> openGroup(item.poster.groups[0])
                Item.AdType.Event -> openEvent(item.poster.labels[0])
                else -> {
                }
            }
        } else if (position >= 0 && position < feedView.items.size) {
            ItemActivity.start(activity, feedView.items, position, screenName)
        }
    }

    /**
     * Logs a tracking event tagged with screenName and the ad id, then hands the ad URL to any app
     * that can view it; openAd does the same.
     */
    private fun openAnnounce(ad: Item.Ad) {
        TrackUtil(activity).event(screenName,
                "ネイティブアドアイテムタップ", "画面遷移", ad.adId)

        val uri = Uri.parse(ad.url)
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openAd(ad: Item.Ad) {
        TrackUtil(activity).event(screenName,
                "ネイティブアドアイテムタップ", "画面遷移", ad.adId)

        val uri = Uri.parse(ad.url)
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openPoster(poster: Poster) {
        ArtistPageActivity.start(activity, poster.posterId)
    }

    private fun openGroup(group: Poster.Group) {
        ArtistActivity.startUnitPage(activity, group.groupId)
    }

    private fun openEvent(label: PosterLabel) {
        ArtistRankingActivity.start(activity, label.labelId, category.id, category.isShowDailyMonthly, label.name)
    }
}
