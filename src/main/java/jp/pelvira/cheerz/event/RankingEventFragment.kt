/*
 * Shows one event's ranking screen: a header filled from an event summary fetched once after the
 * activity is created, above a paged feed of items filtered by this event's label id. The fragment
 * is the feed's loader callback, so onLoadInit replaces the feed with a first page and onLoadMore
 * appends older items. Reloads are triggered on every resume, on pull-to-refresh and from the
 * filter buttons. The voice button's selected state is read each time a request is built, so the
 * filter holds for every page. ViewHolder fills one icon per ranked poster, choosing a trophy or a
 * plain number by comparing the poster's rank with the event's target count.
 */
package jp.pelvira.cheerz.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil

class RankingEventFragment : EventBaseFragment(), FeedView.LoaderCallback {
    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val feedView: FeedView by Views.bind(this, R.id.feed_view)
    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)
    private val topButton: View by Views.bind(this, R.id.top_button)
    private val voiceButton: View by Views.bind(this, R.id.voice_button)
    /**
     * Read lazily from the arguments written by newInstance under EVENT_ID. If the fragment has no
     * arguments, the id is 0.
     */
    private val eventLabelId: Long by lazy { arguments?.getLong(EVENT_ID) ?: 0L }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ranking_event, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("RankingEventFragment", "onActivityCreated")

        // The header is inflated with the feed's header layout as parent but not attached;
        // addHeaderView attaches it below. With no activity the method returns here, before the
        // feed is set up or any listener is set.
        val headerView = activity?.layoutInflater?.inflate(R.layout.header_ranking_event, feedView.getHeaderLayout(), false) ?: return
        feedView.setup(this, null, FeedView.Option.None, this)
        // The lambda logs which filter is active from the voice button's selected state, shows the
        // refresh spinner and reloads. The reload reaches onLoadInit, which reads isSelected
        // again.
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            TrackUtil(this@RankingEventFragment).event("イベント詳細(アイドルランキング)", "フィルター", "タップ", if (voiceButton.isSelected) "ボイス" else "ALL")
            refreshLayout.isRefreshing = true
            feedView.reload()
        }
        feedView.onItemClickListener = FeedItemClickListener(activity!!, feedView, null, "")

        feedView.addHeaderView(headerView)
        refreshLayout.setOnRefreshListener {
            feedView.reload()
        }

        // The event summary is requested only once per activity creation, and the header widgets
        // are filled only on success. If the request fails, the header stays as inflated.
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).eventsDetail(eventLabelId) })
                .onSuccess { initViews(headerView, it) }
                .withLoading()
                .execute()
    }

    private fun initViews(header: View, event: EventSummary) {
        val coverImage = Views.bindNow(header, R.id.cover_image) as ImageView
        val descriptionText = Views.bindNow(header, R.id.description_text) as TextView
        val detailButton = Views.bindNow<View>(header, R.id.detail_button)
        val countDownText = Views.bindNow(header, R.id.count_down_text) as TextView
        val targetDescriptionText = Views.bindNow(header, R.id.target_description_text) as TextView
        val iconLayout = Views.bindNow(header, R.id.icon_layout) as LinearLayout
        val rankingButton = Views.bindNow<View>(header, R.id.ranking_button)
        val scrollView = Views.bindNow(header, R.id.scroll_view) as HorizontalScrollView
        val scrollL = Views.bindNow<View>(header, R.id.scroll_button_l)
        val scrollR = Views.bindNow<View>(header, R.id.scroll_button_r)
        val reportButton = Views.bindNow<View>(header, R.id.report_button)

        loadImage(coverImage, event.imageUrl)
        descriptionText.text = event.description
        targetDescriptionText.text = getString(R.string.target_prefix, event.targetDescription)
        setupCountDown(event, countDownText)
        detailButton.setOnClickListener {
            openUrl(event.detailUrl)
            TrackUtil(activity).event("イベント詳細(アイドルランキング)", "イベント詳細を見る", "画面遷移", event.posterLabelId)
        }
        rankingButton.setOnClickListener {
            ArtistRankingActivity.start(activity, event.posterLabelId, 0L, false, event.name)
            TrackUtil(activity).event("イベント詳細", "イベントランキングを見る", "画面遷移", event.posterLabelId)
        }
        // Clearing the row first means a repeated call replaces the icons instead of duplicating
        // them.
        iconLayout.removeAllViews()
        for (poster in event.posters) {
            iconLayout.addView(createIconView(iconLayout, poster, event.targetCount))
        }
        // A trailing null poster adds one more icon, whose frame updateEmpty hides.
        iconLayout.addView(createIconView(iconLayout, null, event.targetCount))

        scrollR.setOnClickListener {
            // Scrolls by 272 dp converted to pixels. At density 2.0 that is 544 px to the right;
            // the left button uses the same amount negated.
            scrollView.smoothScrollBy((272 * resources.displayMetrics.density).toInt(), 0)
            TrackUtil(activity).event("イベント詳細", "スライドボタン", "タップ")
        }
        scrollL.setOnClickListener {
            scrollView.smoothScrollBy(-(272 * resources.displayMetrics.density).toInt(), 0)
            TrackUtil(activity).event("イベント詳細", "スライドボタン", "タップ")
        }

        // The report button appears only in Report status with a non-empty URL, and then it
        // replaces the countdown and target text. Both branches set all three visibilities, so the
        // result does not depend on the layout's defaults.
        if (EventSummary.Status.Report == event.status && event.reportUrl.isNotEmpty()) {
            reportButton.visibility = View.VISIBLE
            reportButton.setOnClickListener {
                openUrl(event.reportUrl)
                TrackUtil(activity).event("イベント詳細(アイドルランキング)", "イベント報告を見る", "画面遷移", event.posterLabelId)
            }
            countDownText.visibility = View.GONE
            targetDescriptionText.visibility = View.GONE
        } else {
            reportButton.visibility = View.GONE
            countDownText.visibility = View.VISIBLE
            targetDescriptionText.visibility = View.VISIBLE
        }
    }

    /**
     * Reloading on each resume refreshes the feed when returning from screens opened by the header
     * or icons. It also triggers the first load after onActivityCreated.
     */
    override fun onResume() {
        super.onResume()
        feedView.reload()
    }

    /**
     * Returns null when the fragment has no activity. Otherwise it returns a fresh view that is
     * already bound, or hidden for a null poster.
     */
    private fun createIconView(parent: LinearLayout, poster: EventSummary.Poster?, targetCount: Int): View? {
        val view = activity?.layoutInflater?.inflate(R.layout.icon_ranking_event2, parent, false) ?: return null
        if (poster == null) {
            ViewHolder(view).updateEmpty()
        } else {
            ViewHolder(view).let {
                it.update(poster, targetCount)
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(activity).screen("イベント詳細(アイドルランキング)")
    }

    /**
     * The first page is requested with the event's label id and the current voice-only flag, and
     * resetItems replaces whatever the feed held.
     */
    override fun onLoadInit() {
        feedView.showHeader()
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).itemsFeed(FeedConf().setPosterLabelId(this.eventLabelId).setVoiceOnly(voiceButton.isSelected)) })
                .onSuccess { feedView.resetItems(it) }
                .with(feedView, refreshLayout)
                .execute()
    }

    override fun onLoadMore() {
        // With no items yet there is no cursor to page from, so the call falls back to a full
        // first load.
        val item = feedView.getLast()
        if (item == null) {
            onLoadInit()
            return
        }

        // The same filters plus before(item) ask for items older than the last shown, and addItems
        // appends them.
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).itemsFeed(FeedConf().setPosterLabelId(this.eventLabelId).setVoiceOnly(voiceButton.isSelected).before(item)) })
                .onSuccess { feedView.addItems(it) }
                .with(feedView, refreshLayout)
                .execute()
    }


    /**
     * newInstance is the way the event id gets into the arguments that eventLabelId reads.
     */
    companion object {
        private val EVENT_ID = "EVENT_ID"
        fun newInstance(eventId: Long): Fragment {
            val fragment = RankingEventFragment()
            val args = Bundle()
            args.putLong(EVENT_ID, eventId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * An inner class, so it can use the fragment's loadImage, getString, activity and
     * eventLabelId. Each instance wraps one inflated icon view.
     */
    inner class ViewHolder(private val view: View) {
        private val iconFrame: View by Views.bind(view, R.id.icon_frame)
        private val coverImage: ImageView by Views.bind(view, R.id.cover_image)
        private val prizeFrame: View by Views.bind(view, R.id.prize_frame)
        private val favoriteIcon: View by Views.bind(view, R.id.favorite_icon)
        private val trophyIcon: ImageView by Views.bind(view, R.id.trophy_icon)
        private val rankingText: TextView by Views.bind(view, R.id.ranking_text)
        private val nameText: TextView by Views.bind(view, R.id.name_text)
        private val postCountText: TextView by Views.bind(view, R.id.post_count_text)
        private val postTrophy: ImageView by Views.bind(view, R.id.post_trophy)

        fun updateEmpty() {
            iconFrame.visibility = View.GONE
        }

        /**
         * Every visibility is set in both branches of each check, so the result depends only on
         * the poster data.
         */
        fun update(poster: EventSummary.Poster, targetCount: Int) {
            iconFrame.visibility = View.VISIBLE

            loadImage(coverImage, poster.imageUrl)
            // Posters inside the target count get a trophy, and the rest get their number. With
            // targetCount 3, rank 3 shows trophy 03 and rank 4 shows the text for 4.
            if (poster.rank <= targetCount) {
                prizeFrame.visibility = View.VISIBLE
                trophyIcon.visibility = View.VISIBLE
                rankingText.visibility = View.GONE
                trophyIcon.setImageResource(trophyOf(poster.rank))
            } else {
                prizeFrame.visibility = View.GONE
                trophyIcon.visibility = View.GONE
                rankingText.visibility = View.VISIBLE
                rankingText.text = getString(R.string.digit_3, poster.rank)
            }
            if (poster.isFavorite) {
                favoriteIcon.visibility = View.VISIBLE
            } else {
                favoriteIcon.visibility = View.GONE
            }

            nameText.text = poster.name
            postCountText.text = getString(R.string.digit_3, poster.postCount)
            // Only post ranks 1 to 3 show the small post trophy; 0 or 4 and above hide it.
            if (1 <= poster.postRank && 3 >= poster.postRank) {
                postTrophy.visibility = View.VISIBLE
                postTrophy.setImageResource(postTrophyOf(poster.postRank))
            } else {
                postTrophy.visibility = View.GONE
            }

            view.setOnClickListener {
                ArtistPageActivity.start(activity, poster.posterId)
                // This event is logged with the fragment's eventLabelId, whereas the header
                // buttons log the event's posterLabelId.
                TrackUtil(activity).event("イベント詳細(アイドルランキング)", "アーティストページ", "画面遷移", eventLabelId)
            }
        }

        /**
         * Called only for ranks 1 to 3, so the else branch serves rank 3.
         */
        private fun postTrophyOf(rank: Int): Int {
            return when (rank) {
                1 -> R.drawable.event_ranking_icon_s1
                2 -> R.drawable.event_ranking_icon_s2
                else -> R.drawable.event_ranking_icon_s3
            }
        }

        /**
         * Ranks 1 to 19 each map to their own drawable. Every other value, including 20 and above,
         * falls into the else branch. Since this runs whenever rank is within targetCount, a
         * target count above 20 makes ranks 20 and up share the same icon.
         */
        private fun trophyOf(rank: Int): Int {
            return when (rank) {
                1 -> R.drawable.event_ranking_icon_01
                2 -> R.drawable.event_ranking_icon_02
                3 -> R.drawable.event_ranking_icon_03
                4 -> R.drawable.event_ranking_icon_04
                5 -> R.drawable.event_ranking_icon_05
                6 -> R.drawable.event_ranking_icon_06
                7 -> R.drawable.event_ranking_icon_07
                8 -> R.drawable.event_ranking_icon_08
                9 -> R.drawable.event_ranking_icon_09
                10 -> R.drawable.event_ranking_icon_10
                11 -> R.drawable.event_ranking_icon_11
                12 -> R.drawable.event_ranking_icon_12
                13 -> R.drawable.event_ranking_icon_13
                14 -> R.drawable.event_ranking_icon_14
                15 -> R.drawable.event_ranking_icon_15
                16 -> R.drawable.event_ranking_icon_16
                17 -> R.drawable.event_ranking_icon_17
                18 -> R.drawable.event_ranking_icon_18
                19 -> R.drawable.event_ranking_icon_19
                else -> R.drawable.event_ranking_icon_20
            }
        }
    }
}
