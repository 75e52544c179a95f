/*
 * Shows an event's detail header above a feed of items filtered by an item label id. Both ids come
 * from the arguments bundle that newInstance fills. onActivityCreated inflates the header,
 * registers this fragment as the FeedView's loader callback, wires the filter buttons and fetches
 * the event details, which initViews writes into the header. FeedView then calls onLoadInit to
 * replace the items and onLoadMore to page further back, and both read the voice filter state when
 * they run. onResume reloads the feed, so each return to the screen fetches the items again.
 */
package jp.pelvira.cheerz.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.Views.bindNow
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil

class AuditionEventFragment : EventBaseFragment(), FeedView.LoaderCallback {
    private val refreshLayout: SwipeRefreshLayout by bind(R.id.refresh_layout)
    private val feedView: FeedView by bind(R.id.feed_view)
    private val buttonLayout: HideableLayout by bind(R.id.button_layout)
    private val topButton: View by bind(R.id.top_button)
    private val voiceButton: View by bind(R.id.voice_button)
    /**
     * Falls back to 0 when the fragment has no arguments; newInstance is the place that sets them.
     */
    private val eventLabelId: Long by lazy {
        arguments?.getLong(EVENT_ID) ?: 0L
    }
    private val itemLabelId: Long by lazy { arguments?.getLong(ITEM_LABEL_ID) ?: 0L }

    companion object {
        private const val EVENT_ID = "EVENT_ID"
        private const val ITEM_LABEL_ID = "ITEM_LABEL_ID"

        /**
         * The ids are stored in the arguments bundle rather than in fields, so they are still
         * there when the system recreates the fragment.
         */
        fun newInstance(eventLabelId: Long, itemLabelId: Long): Fragment {
            val fragment = AuditionEventFragment()
            val args = Bundle()
            args.putLong(EVENT_ID, eventLabelId)
            args.putLong(ITEM_LABEL_ID, itemLabelId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audition_event, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("AuditionEventFragment", "onActivityCreated")

        val inflater = activity?.layoutInflater
        // The header is inflated against the feed's header layout for its layout params but not
        // attached; addHeaderView below adds it. With no activity the method returns early and
        // none of the setup runs.
        val header = inflater?.inflate(R.layout.header_audition_event, feedView.getHeaderLayout(), false) ?: return

        feedView.setup(this, null, FeedView.Option.None, this)
        // A filter tap records which filter is active, shows the refresh spinner and reloads. The
        // next load builds its FeedConf from voiceButton.isSelected.
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            (TrackUtil(this)).event("イベント詳細(アイテムラベル)", "フィルター", "タップ", if (voiceButton.isSelected) "ボイス" else "ALL")
            refreshLayout.isRefreshing = true
            feedView.reload()
        }
        feedView.onItemClickListener = FeedItemClickListener(activity!!, feedView, null, "")
        feedView.addHeaderView(header)
        refreshLayout.setOnRefreshListener { feedView.reload() }

        // The event details come from their own request, separate from the feed; the header fields
        // are filled only in onSuccess.
        ApiTask2(this, ApiTask.Failed.Toast) { context ->
            Backend.sharedInstance(context).eventsDetail(eventLabelId)
        }
                .onSuccess { event ->
                    initViews(header, event)
                }
                .withLoading()
                .execute()
    }

    private fun initViews(header: View, event: EventSummary) {
        val coverImage = bindNow(header, R.id.cover_image) as ImageView
        val descriptionText = bindNow(header, R.id.description_text) as TextView
        val detailButton = bindNow<View>(header, R.id.detail_button)
        val countDownText = bindNow(header, R.id.count_down_text) as TextView
        val targetDescriptionText = bindNow(header, R.id.target_description_text) as TextView
        val reportButton = bindNow<View>(header, R.id.report_button)

        loadImage(coverImage, event.imageUrl)
        descriptionText.text = event.description
        targetDescriptionText.text = getString(R.string.target_prefix, event.targetDescription)
        setupCountDown(event, countDownText)

        detailButton.setOnClickListener {
            openUrl(event.detailUrl)
            (TrackUtil(activity)).event("イベント詳細(アイテムラベル)", "イベント詳細を見る", "画面遷移", event.posterLabelId)
        }
        // The report button shows only for a Report-status event that has a non-empty report URL,
        // and then the countdown and target texts are hidden. Every branch sets visibility
        // explicitly, so each call of initViews fully decides what shows.
        if (event.status == EventSummary.Status.Report && event.reportUrl.isNotEmpty()) {
            reportButton.visibility = View.VISIBLE
            reportButton.setOnClickListener {
                openUrl(event.reportUrl)
                (TrackUtil(activity)).event("イベント詳細(アイテムラベル)", "イベント報告を見る", "画面遷移", event.posterLabelId)
            }
            countDownText.visibility = View.GONE
            targetDescriptionText.visibility = View.GONE
        } else {
            reportButton.visibility = View.GONE
            countDownText.visibility = View.VISIBLE
            targetDescriptionText.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on the first resume as well, so the feed's first load starts here rather than
        // in onActivityCreated.
        feedView.reload()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(activity).screen("イベント詳細(アイテムラベル)")
    }

    //--- FeedView.LoaderCallback ---
    override fun onLoadInit() {
        // Replaces all items via resetItems, so a filter change or pull-to-refresh discards the
        // pages already loaded.
        feedView.showHeader()
        ApiTask2(this, ApiTask.Failed.Toast) { context ->
            val conf = FeedConf().setLabelId(itemLabelId).setVoiceOnly(voiceButton.isSelected)
            Backend.sharedInstance(context).itemsFeed(conf)
        }
                .onSuccess { items -> feedView.resetItems(items) }
                .with(feedView, refreshLayout)
                .execute()
    }

    override fun onLoadMore() {
        val last = feedView.getLast()
        // An empty feed has no last item to page from, so loading more falls back to a full
        // initial load. Otherwise it asks for the items before the last one and appends them.
        if (last == null) {
            onLoadInit()
        } else {
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                val conf = FeedConf().setLabelId(itemLabelId).setVoiceOnly(voiceButton.isSelected).before(last)
                Backend.sharedInstance(context).itemsFeed(conf)
            }
                    .onSuccess { items -> feedView.addItems(items) }
                    .with(feedView, refreshLayout)
                    .execute()
        }
    }
}
