/*
 * Shows a paged feed of items from FeedConf.MyPage, limited to voice items while the voice button
 * is selected. FeedView calls onLoadInit or onLoadMore, and each builds an ApiTask2 that fetches
 * through Backend and then replaces or appends the shown items. Receivers registered in onAttach
 * and unregistered in onDetach push cheer counts and new comments into the shown items. The feed
 * reloads on every onStart, on pull-to-refresh and whenever the filter buttons fire.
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
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil

class MyFeedFragment : Fragment(), FeedView.LoaderCallback {

    private var cheeredReceiver: CheeredReceiver? = null
    private var commentedReceiver: CommentedReceiver? = null

    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val feedView: FeedView by Views.bind(this, R.id.grid_view)
    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)
    private val topButton: View by Views.bind(this, R.id.top_button)
    private val voiceButton: View by Views.bind(this, R.id.voice_button)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("MyFeedFragment", "onActivityCreated")

        // The fragment implements FeedView.LoaderCallback and is passed in here, so paging
        // requests come back to onLoadInit and onLoadMore.
        feedView.setup(this, null, FeedView.Option.None, this)
        // The event label is "ボイス" or "ALL" depending on the voice button, and the reload then
        // uses that same selected state in onLoadInit.
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            TrackUtil(this).event("CHEERした投稿", "フィルター", "タップ", if (voiceButton.isSelected) "ボイス" else "ALL")
            refreshLayout.isRefreshing = true
            feedView.reload()
        }
        // activity!! throws if the fragment is not attached, but onActivityCreated runs after
        // attachment.
        feedView.onItemClickListener = FeedItemClickListener(activity!!, feedView, null, "CHEERした投稿")
        refreshLayout.setOnRefreshListener { feedView.reload() }
    }

    override fun onStart() {
        super.onStart()
        // Reloading in every onStart means returning to this screen always fetches the first page
        // again.
        feedView.reload()
        TrackUtil(this).screen("CHEERした投稿")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keep feed items in sync with cheers and comments made elsewhere in the app
        activity?.let {
            cheeredReceiver = CheeredReceiver.register(it) { itemId, count ->
                feedView.cheered(itemId, count)
            }
            commentedReceiver = CommentedReceiver.register(it) { itemId, commented ->
                if (commented) {
                    feedView.commented(itemId)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
    }

    override fun onLoadInit() {
        fun task() = ApiTask2(this, ApiTask.Failed.Toast) { context ->
            val conf = FeedConf.MyPage().setVoiceOnly(voiceButton.isSelected)
            Backend.sharedInstance(context).itemsFeed(conf)
        }

        task().onSuccess { items ->
            feedView.resetItems(items)
        }.with(feedView, refreshLayout).execute()
    }

    override fun onLoadMore() {
        val last = feedView.last
        // With no last item there is nothing to page from, so loading more falls back to a full
        // initial load.
        if (last == null) {
            onLoadInit()
        } else {
            fun task() = ApiTask2(this, ApiTask.Failed.Toast) { context ->
                val conf = FeedConf.MyPage().setVoiceOnly(voiceButton.isSelected)
                // The next page is anchored on the last shown item through before(last), and the
                // results are appended rather than replacing the list.
                Backend.sharedInstance(context).itemsFeed(conf.before(last))
            }

            task().onSuccess { items ->
                feedView.addItems(items)
            }.with(feedView, refreshLayout).execute()
        }
    }
}
