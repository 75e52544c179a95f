/*
 * Shows a poster's item feed on an artist page, with pull-to-refresh, a filter that switches
 * between all items and voice-only items, a header of daily fan-ranking icons and event labels,
 * and a follow button. FeedView drives loading through the LoaderCallback methods: onLoadInit
 * fetches the first page and replaces the items, and onLoadMore appends older pages. Broadcast
 * receivers are registered in onAttach and unregistered in onDetach, so cheer counts and comment
 * marks made on other screens reach this feed. initView builds the header once and then reloads,
 * and onResume reloads once whenever the app-wide CheerzApp.reload flag is set.
 */
package jp.pelvira.cheerz.artist.pages

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.CheerzApp
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.FanRankingSummaryActivity
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.broadcast.FavoriteReceiver
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.TrackUtil

class ItemFeedPageFragment : AbstractArtistPageFragment(), FeedView.LoaderCallback {

    private val feedView : FeedView by Views.bind(this, R.id.grid_view)
    private val refreshLayout : SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val buttonLayout : HideableLayout by Views.bind(this, R.id.button_layout)
    private val favoriteButton : View by Views.bind(this, R.id.favorite_button)
    private val topButton : View by Views.bind(this, R.id.top_button)
    private val voiceButton : View by Views.bind(this, R.id.voice_button)
    private val dummyHeader: View by Views.bind(this, R.id.dummy_header)
    /**
     * These stay null until onAttach finds an activity, and they are kept so that onDetach can
     * unregister them.
     */
    private var cheeredReceiver : CheeredReceiver? = null
    private var commentedReceiver : CommentedReceiver? = null

    companion object {
        fun newInstance(): ItemFeedPageFragment {
            return ItemFeedPageFragment()
        }
    }

    /**
     * Gives the base page class the feed's current scroll offset.
     */
    override fun getCurrentOffset(): Int {
        return feedView.currentOffset
    }

    // View生成
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_item_feed_page, container, false)
    }

    // View生成後
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ItemFeedPageFragment", "onActivityCreated")
        refreshLayout.setOnRefreshListener {
            feedView.reload()
        }
        // The !! throws if no activity is attached. onActivityCreated runs after attachment, so an
        // activity is expected here.
        val activity = activity!!
        feedView.onItemClickListener = FeedItemClickListener(activity, feedView, null,
            "アーティストページ"
        )
        // This fragment is passed as the loader callback, so FeedView calls onLoadInit and
        // onLoadMore on it.
        feedView.setup(this, dummyHeader, FeedView.Option.Artist, this)
        // On a filter change, the callback logs the chosen filter ("ボイス" when voice is selected,
        // otherwise "ALL"), shows the spinner and reloads. The loaders read
        // voiceButton.isSelected, so the new request uses the new filter.
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            TrackUtil(this).event(
                "アーティストページ",
                "フィルター", "タップ",
                if (voiceButton.isSelected) "ボイス" else "ALL"
            )
            refreshLayout.isRefreshing = true
            feedView.reload()
        }
        // Scroll positions are forwarded to scrollParentHeader so the enclosing page's header can
        // follow the feed.
        feedView.onVerticalScrollListener = object: FeedView.OnVerticalScrollListener {
            override fun onScroll(top: Int) {
                scrollParentHeader(top)
            }
        }
        setupOffset(dummyHeader, refreshLayout)
    }

    override fun onResume() {
        super.onResume()
        setupFavorite()
        // The flag is global, so it is cleared right after the reload to keep later resumes from
        // reloading again.
        if (CheerzApp.reload) {
            feedView.reload()
            CheerzApp.reload = false
        }
    }

    /**
     * The follow button is shown only when the poster is known and not yet a favorite. Scale and
     * alpha are reset because favorite() animates both to zero. If the fragment is not added yet,
     * the method posts itself again to the current thread's looper and repeats until the fragment
     * is added.
     */
    fun setupFavorite() {
        if (isAdded) {
            val poster = poster
            if (poster != null && !poster.isFavorite) {
                favoriteButton.setScaleX(1.0f)
                favoriteButton.setAlpha(1.0f)
                favoriteButton.visibility = View.VISIBLE
                favoriteButton.setOnClickListener {
                    favorite()
                }
            } else {
                favoriteButton.visibility = View.GONE
            }
        } else {
            val handler = Handler()
            handler.post {
                setupFavorite()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity != null) {
            // Each lambda returns Unit explicitly to match the function type that register
            // expects. A cheer updates that item's count. A comment event marks the item only when
            // the flag is true, and false is ignored.
            cheeredReceiver = CheeredReceiver.register(activity) { itemId: Long, count: Int ->
                feedView.cheered(itemId, count)
                Unit
            }
            commentedReceiver = CommentedReceiver.register(activity) { itemId: Long, commented: Boolean ->
                if (commented) {
                    feedView.commented(itemId)
                }
                Unit
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The ?. calls skip receivers that were never registered, which happens when onAttach had
        // no activity.
        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this)
            .screen("アーティストページ")
    }

    /**
     * Nothing is built or loaded unless both an activity and a poster are present.
     */
    override fun initView() {
        val activity = activity
        if (activity != null) {
            val poster: Poster? = poster
            if (poster != null) {
                initView(activity, poster)
            }
        }
    }

    private fun initView(activity: Activity, poster: Poster) {
        // The header is added only when the header layout is empty, so repeated initView calls do
        // not stack duplicate headers. The reload runs on every call.
        if (feedView.getHeaderLayout().childCount == 0) {
            val view = createHeaderView(activity, poster)
            if (view != null) {
                feedView.addHeaderView(view)
            }
        }
        feedView.reload()
    }

    // 画像セット
    private fun loadCircleImage(view : ImageView, fragment : Fragment, url : String) {

        // Returns early for a detached fragment or a finishing activity, so that Glide is only
        // started for a fragment with a live activity.
        if (!fragment.isAdded) {
            return
        }

        val activity = fragment.activity
        if (activity == null || activity.isFinishing) {
            return
        }

        // An empty URL shows the not-found image directly. Otherwise the loading placeholder shows
        // until Glide finishes, the not-found image covers errors and null models, and the bitmap
        // is cropped to a circle.
        if (url .isNotEmpty()) {
            val option = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate().fitCenter().circleCrop()
            Glide.with(fragment)
                .asBitmap()
                .load(url)
                .apply(option)
                .into(view)
        } else {
            view.setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    override fun onLoadInit() {
        val poster: Poster? = poster
        if (poster != null) {
            // Fetches the first page for this poster under the current filter and replaces all
            // feed items with it. Failures show a toast. Without a poster, no request is sent.
            ApiTask2(this, ApiTask.Failed.Toast, { context ->
                        Backend.sharedInstance(context).itemsFeed(
                            FeedConf().setPosterId(poster.posterId)
                                .setVoiceOnly(voiceButton.isSelected)
                        )
                    })
                .onSuccess{ items -> feedView.resetItems(items) }
                    .with(feedView, refreshLayout)
                    .execute()
        }
    }

    override fun onLoadMore() {
        // Paging is anchored on the last shown item through before(target), so each page continues
        // after what is already listed. An empty feed falls back to a first-page load.
        val target: Item? = feedView.getLast()
        if (target == null) {
            onLoadInit()
        } else {
            val poster: Poster? = poster
            if (poster != null) {
                ApiTask2(this, ApiTask.Failed.Toast,  { context ->
                    Backend.sharedInstance(context).itemsFeed(
                        FeedConf().setPosterId(poster.posterId)
                            .setVoiceOnly(voiceButton.isSelected)
                            .before(target)
                    )})
                    .onSuccess { items -> feedView.addItems(items) }
                    .with(feedView, refreshLayout)
                    .execute()
            }
        }
    }

    // フォロー
    private fun favorite() {
        val activity = activity
        if (activity != null) {
            // The request is sent through the activity with Failed.Alert and a loading indicator.
            // It uses the inherited posterId, while the later broadcast uses the poster object.
            ApiTask2(activity, ApiTask.Failed.Alert,  { context ->
                Backend.sharedInstance(context)
                    .postersFavoriteForce(posterId)
            })
                .onSuccess { thanksMessage ->
                    if (thanksMessage.isNotEmpty()) {
                        ThanksMessageFragment.showPopup(this, thanksMessage)
                    }
                    val poster: Poster? = poster
                    if (poster != null) {
                        FavoriteReceiver.sendBroadcast(this@ItemFeedPageFragment.activity, poster)
                    }
                    // Shrinks the button horizontally and fades it out over 500 ms, then hides it
                    // once the animation ends.
                    val animator = ObjectAnimator.ofPropertyValuesHolder(
                        favoriteButton,
                        PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f),
                        PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
                    )
                    animator.duration = 500L
                    animator.onFinish{
                        // The animation can finish after the screen starts closing, so the button
                        // is hidden only while the activity is still alive.
                        val currentActivity = this@ItemFeedPageFragment.activity
                        if (currentActivity != null && !currentActivity.isFinishing) {
                            favoriteButton.visibility = View.GONE
                        }
                    }
                    animator.start()

                }
                .withLoading()
                .execute()
        }
    }

    /**
     * The listener runs on both end and cancel, so a cancelled animation still hides the button.
     */
    internal fun ObjectAnimator.onFinish(listener: (Animator) -> Unit) {
        addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animator: Animator) {
                listener.invoke(animator)
            }

            override fun onAnimationCancel(animator: Animator) {
                listener.invoke(animator)
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
    }

    private fun createHeaderView(activity : Activity, poster : Poster) : View? {
        val layoutInflater = activity.layoutInflater
        if (layoutInflater != null) {
            // The header layout is passed for layout parameters only (attachToRoot is false). The
            // caller attaches the view with addHeaderView.
            val viewGroup = layoutInflater.inflate(R.layout.view_events_header, feedView.getHeaderLayout(), false) as ViewGroup
            viewGroup.findViewById<View>(R.id.supporter_button).setOnClickListener {
                FanRankingSummaryActivity.start(activity, poster)
            }
            // Five supporter slots exist. With three image URLs, for example, slots 0 to 2 become
            // visible and load images, and slots 3 and 4 are hidden. If the daily event or its URL
            // list is null, all slots keep their inflated state.
            val icons = listOf(
                viewGroup.findViewById<ImageView>(R.id.supporter_1),
                viewGroup.findViewById(R.id.supporter_2),
                viewGroup.findViewById(R.id.supporter_3),
                viewGroup.findViewById(R.id.supporter_4),
                viewGroup.findViewById(R.id.supporter_5)
            )
            val fanRankingEvent = poster.fanRanking.daily
            if (fanRankingEvent != null) {
                val imageUrls = fanRankingEvent.imageUrls
                if (imageUrls != null) {
                    for ((i, icon) in icons.withIndex()) {
                        if (i < imageUrls.size) {
                            icon.visibility = View.VISIBLE
                            loadCircleImage(icon, this, imageUrls[i])
                        } else {
                            icon.visibility = View.GONE
                        }
                    }
                }
            }
            // Adds one caption row per label. An empty label list leaves only the supporter
            // section.
            val labels = poster.labels
            if (!labels.isEmpty()) {
                val prefix = getString(R.string.events_prefix)
                val suffix = getString(R.string.events_suffix)
                for (label in labels) {
                    val layout = layoutInflater.inflate(R.layout.item_events_header, viewGroup, false)
                    val text = layout.findViewById<TextView>(R.id.caption_text)
                    // The label name is HTML-escaped before it is wrapped in the colored,
                    // underlined markup between the prefix and suffix strings, so characters such
                    // as < in a name appear literally and are not parsed as tags.
                    text.text = getAsHtml("$prefix<font color=\"#E38EC7\"><u>" +
                        Html.escapeHtml(label.name) + "</u></font>$suffix")
                    text.setOnClickListener {
                        // Only Ranking, Present and Audition labels open EventActivity. Unknown
                        // types, where typeOf returns null, and all other types do nothing on tap.
                        val type = EventSummary.typeOf(label.type)
                        if (type != null) {
                            when(type) {
                                EventSummary.Type.Ranking,
                                EventSummary.Type.Present,
                                EventSummary.Type.Audition -> {
                                    EventActivity.start(context, label.eventId)
                                }
                                else -> Unit
                            }
                        }
                    }
                    viewGroup.addView(layout)
                }
            }
            return viewGroup
        } else {
            return null
        }
    }

    // HTML扱いの文字列をSpannedに変換
    private fun getAsHtml(text: String): Spanned {
        // The single-argument Html.fromHtml is deprecated from API 24, and the suppression covers
        // that warning.
        @Suppress("DEPRECATION")
        return Html.fromHtml(text)
    }
}
