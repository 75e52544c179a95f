/*
 * Shows the item feed filtered to one label, with a voice-only toggle, loaded page by page.
 * newInstance stores the label id in the arguments. onActivityCreated connects the feed view, the
 * filter buttons and pull-to-refresh, then starts the first load. The fragment passes itself to
 * FeedView as the LoaderCallback, and onLoadInit and onLoadMore fetch pages from the backend with
 * the current label and voice state, then replace or append the items. Receivers registered in
 * onAttach and released in onDetach push cheer and comment changes into the shown items.
 */
package jp.pelvira.cheerz.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil

class LabelFeedFragment : Fragment(), FeedView.LoaderCallback {
    private var cheeredReceiver: CheeredReceiver? = null
    private var commentedReceiver: CommentedReceiver? = null

    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val feedView: FeedView by Views.bind(this, R.id.grid_view)
    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)
    private val topButton: View by Views.bind(this, R.id.top_button)
    private val voiceButton: View by Views.bind(this, R.id.voice_button)
    /**
     * This is read on first use. If there are no arguments or no stored key, the id is 0.
     */
    private val labelId: Long by lazy { arguments?.getLong(LABEL_ID) ?: 0L }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i(TAG, "onActivityCreated")
        feedView.setup(this, null, FeedView.Option.None, this)
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            // The filter tap is logged with the voice state. The spinner is then shown and the
            // feed reloaded, because the voice flag changes the query in onLoadInit and
            // onLoadMore.
            TrackUtil(this).event("アイテムラベルで絞りこまれたフィード", "フィルター", "タップ", if (voiceButton.isSelected) "ボイス" else "ALL")
            refreshLayout.isRefreshing = true
            feedView.reload()
        }
        // The !! throws if the fragment has no activity, but this runs after attach.
        feedView.onItemClickListener = FeedItemClickListener(this.activity!!, feedView, null, "アイテムラベルで絞りこまれたフィード")
        refreshLayout.setOnRefreshListener { feedView.reload() }
        feedView.reload()
    }

    override fun onStart() {
        super.onStart()
        // The feed view refreshes each time the fragment becomes visible again, not only on first
        // load.
        feedView.refresh()
        TrackUtil(this).screen("アイテムラベル絞込フィード")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the activity is null, no receivers are registered, and the safe calls in onDetach
        // then do nothing.
        activity?.let { activity ->
            cheeredReceiver = CheeredReceiver.register(activity) { itemId, cheerzCount -> feedView.cheered(itemId, cheerzCount) }
            // Only additions update the feed. A broadcast with add false is ignored.
            commentedReceiver = CommentedReceiver.register(activity) { itemId, add -> if (add) feedView.commented(itemId) }
        }
    }

    override fun onDetach() {
        super.onDetach()
        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
    }

    override fun onLoadInit() {
        // The label id and voice state are read when the request is built, so a toggle followed by
        // reload changes the results. The response replaces all shown items.
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).itemsFeed(FeedConf().setLabelId(labelId).setVoiceOnly(voiceButton.isSelected)) })
                .onSuccess { feedView.resetItems(it) }
                .with(feedView, refreshLayout)
                .execute()
    }

    override fun onLoadMore() {
        // The last loaded item is the paging point for before(last), and its page is appended.
        // With no items yet, this falls back to a full initial load.
        val last = feedView.last
        if (last == null) {
            onLoadInit()
        } else {
            ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).itemsFeed(FeedConf().setLabelId(labelId).setVoiceOnly(voiceButton.isSelected).before(last)) })
                    .onSuccess { feedView.addItems(it) }
                    .with(feedView, refreshLayout)
                    .execute()
        }
    }

    companion object {
        private const val TAG = "LabelFeedFragment"
        /**
         * This is the key newInstance writes and labelId reads. It is a separate constant from
         * FeedActivity's extra of the same name.
         */
        private  const val LABEL_ID = "LABEL_ID"

        fun newInstance(labelId: Long): LabelFeedFragment {
            return LabelFeedFragment().also {
                it.arguments = Bundle().apply {
                    putLong(LABEL_ID, labelId)
                }
            }
        }
    }
}
