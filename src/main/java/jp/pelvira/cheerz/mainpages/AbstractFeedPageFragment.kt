/*
 * Base for feed pages that show one content category in a FeedView with a pickup header, a filter
 * and top button bar, and pull-to-refresh. The category comes from the bundle built by
 * createArgument and is read lazily from the fragment arguments. The pickup empty tap,
 * pull-to-refresh and first show each reload the feed and call loadPickups. Subclasses supply
 * sheetName and loadPickups and pass results to addPickups. Broadcast receivers registered in
 * onAttach forward cheer and comment events into the feed until onDetach unregisters them.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.models.Pickup
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.PickupView

import org.parceler.Parcels

abstract class AbstractFeedPageFragment : MainPageFragment(), FeedView.LoaderCallback {
    companion object {
        const protected val TITLE = "TITLE"

        const protected val CONTENT_CATEGORY = "CONTENT_CATEGORY"

        const protected val EC_CATEGORY_ID = 1048576L

        /**
         * Builds the argument bundle that `category` reads back; the category is wrapped with
         * Parcels because the lazy getter unwraps it with Parcels.
         */
        fun createArgument(title: String, category: ContentCategory): Bundle = Bundle().apply {
            putString(TITLE, title)
            putParcelable(CONTENT_CATEGORY, Parcels.wrap(category))
        }
    }

    abstract protected val sheetName: String

    protected val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    protected val feedView: FeedView by Views.bind(this, R.id.grid_view)
    private val pickupView: PickupView by Views.bind(this, R.id.pickup_view)
    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)
    private val topButton: View by Views.bind(this, R.id.top_button)
    private val voiceButton: View by Views.bind(this, R.id.voice_button)
    /**
     * True only when the voice button is both shown and selected, so a selected but hidden button
     * still means all content.
     */
    protected val isVoiceOnly: Boolean get() {
        return voiceButton.visibility == View.VISIBLE && voiceButton.isSelected
    }

    /**
     * Unwrapped once on first access, so the fragment's arguments must already hold the
     * createArgument bundle by then.
     */
    val category by lazy {
        Parcels.unwrap<ContentCategory>(arguments?.getParcelable(CONTENT_CATEGORY))
    }
    protected val ecCategoryId: Long = EC_CATEGORY_ID

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collabo_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("FeedPageFragment", "onActivityCreated")
        // The EC category gets no voice filter, which also keeps isVoiceOnly false for it.
        if (category.id == ecCategoryId) {
            voiceButton.visibility = View.GONE
        }
        pickupView.onClickPickupListener = PickupView.StandardPickupListener(this, category)
        // Tapping the empty pickup state does the same full reload as pull-to-refresh, turning on
        // the spinner first.
        pickupView.onClickEmptyListener = PickupView.OnClickEmptyListener {
            refreshLayout.isRefreshing = true
            feedView.reload()
            loadPickups()
        }
        feedView.setup(this, pickupView, FeedView.Option.None, this@AbstractFeedPageFragment)
        // A filter toggle logs the chosen filter, voice or all, and then reloads only the feed;
        // pickups are not fetched again.
        feedView.bindButtons(buttonLayout, topButton, voiceButton, reload = {
            TrackUtil(this).event(sheetName, "フィルター", "タップ",
                if (voiceButton.isSelected) "ボイス" else "ALL"
            )
            refreshLayout.isRefreshing = true
            feedView.reload()
        })
        feedView.onItemClickListener = FeedItemClickListener(activity!!, feedView, category, sheetName)
        // Posted 100 ms later so the pickup view has been laid out and its height is not read as
        // zero before layout.
        refreshLayout.delayed(100, {
            adjustProgressViewOffset(refreshLayout, pickupView.height)
        })
        refreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            feedView.reload()
            loadPickups()
        })
    }

    override fun onResume() {
        super.onResume()
        // On each resume the feed is only refreshed; a full reload with pickups happens in
        // onFirstShow or on user request.
        feedView.refresh()
    }

    private var cheeredReceiver: CheeredReceiver? = null
    private var commentedReceiver: CommentedReceiver? = null
    /**
     * Receivers are registered against the hosting activity; if there is none, both stay null and
     * the null-safe unregister calls in onDetach do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { activity ->
            cheeredReceiver = CheeredReceiver.register(activity) { contentId, newCheerMoment ->
                feedView.cheered(contentId, newCheerMoment)
            }
            commentedReceiver = CommentedReceiver.register(activity) { contentId, added ->
                if (added) {
                    feedView.commented(contentId)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
    }

    abstract protected fun loadPickups()

    /**
     * The first display starts the spinner and loads both the feed and the pickups, the same steps
     * as a pull-to-refresh.
     */
    override fun onFirstShow() {
        refreshLayout.isRefreshing = true
        feedView.reload()
        loadPickups()
    }

    protected fun addPickups(pickups: List<Pickup>) {
        pickupView.resetPickups(this, pickups)
    }

    // Runs the given block on this view after the delay in milliseconds.
    private fun View.delayed(delay: Long, run: () -> Unit) {
        postDelayed(run, delay)
    }

    override fun showButtons() {
        buttonLayout.showAnimation()
    }

    override fun hideButtons() {
        // Any failure while hiding the button bar is swallowed, so hiding never throws out of this
        // callback.
        try {
            buttonLayout.hideAnimation()
        } catch(e: Exception) {
        }
    }
}
