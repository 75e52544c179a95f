/*
 * Shows the favorites feed under a pickup strip, with swipe-to-refresh and a voice-only filter
 * button. The feed pages come from onLoadInit and onLoadMore, the LoaderCallback methods, which
 * fetch through ApiTask2 and Backend. The pickup strip loads separately in loadPickups. Receivers
 * registered in onAttach and unregistered in onDetach patch cheers and the user's own comments in
 * place. A favorite change only sets needReload, so the next onResume does a full reload instead
 * of a refresh, and the first load waits for onFirstShow.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.broadcast.FavoriteReceiver
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.PickupView

class FavoritePageFragment : MainPageFragment(), FeedView.LoaderCallback {
    companion object {
        /**
         * Feed identifier passed as the last argument of itemsPickup in loadPickups.
         */
        private const val FAVORITE_FEED = 1L
    }

    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)

    private val feedView: FeedView by Views.bind(this, R.id.grid_view)

    private val pickupView: PickupView by Views.bind(this, R.id.pickup_view)

    private val topButton: View by Views.bind(this, R.id.top_button)

    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)

    private val voiceButton: View by Views.bind(this, R.id.voice_button)

    /**
     * Inflated on first access against the header layout for its layout params but not attached;
     * onActivityCreated adds it as a header itself. It dereferences activity, so it must not be
     * touched before the fragment has an activity.
     */
    private val emptyView: View by lazy {
        activity!!.layoutInflater.inflate(
            R.layout.empty_favorite_feed,
            feedView.getHeaderLayout(),
            false
        )
    }

    /**
     * Set by the favorite broadcast; read and cleared in onResume.
     */
    private var needReload = false

    private var cheeredReceiver: CheeredReceiver? = null

    private var commentedReceiver: CommentedReceiver? = null

    private var favoriteReceiver: FavoriteReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("FavoritePageFragment", "onActivityCreated")

        pickupView.onClickPickupListener = PickupView.StandardPickupListener(this, null)
        // Tapping the empty pickup state reloads both the feed and the pickups, showing the
        // spinner as a swipe would.
        pickupView.onClickEmptyListener = object : PickupView.OnClickEmptyListener {
            override fun onClickEmpty() {
                refreshLayout.isRefreshing = true
                feedView.reload()

                loadPickups()
            }
        }

        feedView.setup(
            this,
            pickupView,
            FeedView.Option.None,
            this
        )
        // Filter toggle: it logs the current voice selection, then reloads, since the load methods
        // read voiceButton.isSelected when building the query.
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            TrackUtil(this)
                .event(
                    "お気に入りフィードタブ",
                    "フィルター",
                    "タップ",
                    if (voiceButton.isSelected) "ボイス" else "ALL"
                )
            refreshLayout.isRefreshing = true
            feedView.reload()
        }

        feedView.onItemClickListener =
            FeedItemClickListener(
                activity!!, feedView,
                null, "お気に入りフィードタブ"
            )

        // Stays hidden until onLoadInit receives an empty first page.
        emptyView.visibility = View.GONE
        feedView.addHeaderView(emptyView)

        // Deferred by 100 ms so the spinner offset is computed from pickupView's height after a
        // layout pass rather than before it has been measured.
        refreshLayout.delayed(100) {
            adjustProgressViewOffset(refreshLayout, pickupView.height)
        }

        // On a swipe the spinner is already shown, so unlike the other reload paths this one does
        // not set isRefreshing.
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                feedView.reload()

                loadPickups()
            }
        })
    }

    /**
     * A successful result replaces the pickups as a whole; a failure shows a toast.
     */
    private fun loadPickups() {
        ApiTask2(
            this,
            ApiTask.Failed.Toast,
            { context: Context -> Backend.sharedInstance(context).itemsPickup(0L, 0L, 0L, FAVORITE_FEED) }
        )
            .onSuccess {
                pickupView.resetPickups(this, it)
            }
            .execute()
    }

    override fun onResume() {
        super.onResume()

        // For example, a favorite toggled on another screen sets needReload, so the next resume
        // reloads once and clears the flag; later resumes go back to refresh.
        if (needReload) {
            needReload = false
            feedView.reload()
        } else {
            feedView.refresh()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registers against the activity rather than the passed context; if there is no activity,
        // the receivers stay null and the safe calls in onDetach skip them.
        activity?.let { context ->
            cheeredReceiver = CheeredReceiver.register(context) { cheerType, state ->
                feedView.cheered(cheerType, state)
            }
            commentedReceiver = CommentedReceiver.register(context) { itemId, isMine ->
                if (isMine) feedView.commented(itemId)
            }
            // Only marks the feed stale; the reload waits for onResume so it does not run while
            // the fragment is hidden.
            favoriteReceiver = FavoriteReceiver.register(context) { _, _ ->
                needReload = true
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
        favoriteReceiver?.unregister()
    }

    /**
     * The initial load happens here, not in onActivityCreated.
     */
    override fun onFirstShow() {
        refreshLayout.isRefreshing = true
        feedView.reload()

        loadPickups()
    }

    /**
     * First page: the empty view is shown exactly when the page has no items.
     */
    override fun onLoadInit() {
        feedView.showHeader()

        ApiTask2(this, ApiTask.Failed.Toast, { context: Context ->
            Backend.sharedInstance(context)
                .itemsFeed(FeedConf.Favorite().setVoiceOnly(voiceButton.isSelected))
        })
            .onSuccess { items ->
                if (items.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                }
                feedView.resetItems(items)
            }.with(feedView, refreshLayout).execute()
    }

    override fun onLoadMore() {
        // Paging uses the last shown item as the cursor through before(item); with nothing shown,
        // it falls back to a first-page load.
        val item = feedView.getLast()
        if (item == null) {
            onLoadInit()
            return
        }

        ApiTask2(this, ApiTask.Failed.Toast, { context: Context ->
            Backend.sharedInstance(context)
                .itemsFeed(FeedConf.Favorite().setVoiceOnly(voiceButton.isSelected).before(item))
        })
            .onSuccess { items ->
                if (items.isNotEmpty()) {
                    emptyView.visibility = View.GONE
                }
                feedView.addItems(items)
            }.with(feedView, refreshLayout).execute()
    }

    /**
     * Posts the block to this view's message queue to run after delay milliseconds.
     */
    private fun View.delayed(delay: Long, run: () -> Unit) {
        postDelayed({
            run()
        }, delay)
    }

    /**
     * Both button overrides delegate to the button bar's own show and hide animations.
     */
    override fun showButtons() {
        buttonLayout.showAnimation()
    }

    override fun hideButtons() {
        buttonLayout.hideAnimation()
    }
}
