/*
 * Shows a horizontal strip of image cards, one for each Pickup, and sends taps on them to a
 * listener. resetPickups clears the strip and rebuilds it. Each card has a fixed height, a width
 * that follows the pickup's aspect ratio, and a cover image loaded through Glide. When no cards
 * are built, an empty view is shown instead. A tap calls the generic onClickPickup and then the
 * callback for the pickup's subtype. StandardPickupListener is the default handler: it opens
 * screens or sends tab-switch broadcasts, then logs a TrackUtil event.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.broadcast.MoveTabReceiver
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.feed.FeedActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.models.Pickup

import jp.pelvira.cheerz.utils.TrackUtil

/**
 * All three constructors call initialize, so the child views exist whichever constructor created
 * the view.
 */
class PickupView : FrameLayout {

    /**
     * These are bound to ids inside R.layout.view_pickup, so they are only usable after initialize
     * has inflated that layout into this view.
     */
    private val scrollView: HorizontalScrollView by Views.bind(this, R.id.pickup_scroll_view)
    private val pickupLayout: LinearLayout by Views.bind(this, R.id.pickup_layout)
    private val emptyView: View by Views.bind(this, R.id.pickup_empty_view)

    /**
     * When onClickPickupListener is null, taps on cards do nothing, because jumpToPickup returns
     * at once. When onClickEmptyListener is null, taps on the empty view are ignored through the
     * safe call.
     */
    var onClickPickupListener: OnClickPickupListener? = null
    var onClickEmptyListener: OnClickEmptyListener? = null

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // The two-argument inflate attaches the layout's views as children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.view_pickup, this)

        emptyView.setOnClickListener {
            onClickEmptyListener?.onClickEmpty()
        }
    }

    /**
     * The check `isFinishing != false` is also true when activity is null, so a detached fragment
     * returns here too. The cards already shown are then left untouched.
     */
    fun resetPickups(fragment: Fragment?, pickups: List<Pickup>) {
        if (fragment == null) {
            return
        }
        if (fragment.activity?.isFinishing != false) {
            return
        }

        // The old cards are cleared first, so each reset replaces the strip instead of adding to
        // it.
        pickupLayout.removeAllViews()
        addPickups(fragment, pickups)
    }

    private fun addPickups(fragment: Fragment?, pickups: List<Pickup>) {
        if (fragment == null) {
            return
        }
        if (fragment.activity?.isFinishing != false) {
            return
        }

        val res = resources
        // Density turns the 2dp gap into pixels. For example, a density of 3.0 gives a 6px left
        // margin.
        val density = res.displayMetrics.density
        for (pickup in pickups) {
            val pickupView = LayoutInflater.from(context).inflate(R.layout.item_pickup, pickupLayout, false)
            // Every card shares this height. In the width formula, multiplying before dividing
            // keeps the integer result close. For example, a height of 300px and a 640x320 pickup
            // give 640*300/320 = 600px.
            val height = res.getDimensionPixelSize(R.dimen.pickup_height)
            // Keep the pickup's aspect ratio at the fixed height
            val width = pickup.width * height / pickup.height
            val params = LinearLayout.LayoutParams(width, height)
            // Only a left margin is set, so each card is separated from the one before it.
            params.setMargins((2 * density).toInt(), 0, 0, 0)
            pickupView.layoutParams = params
            val coverImage = pickupView.findViewById<ImageView>(R.id.cover_image)
            loadImage(coverImage, fragment, pickup.imageUrl)
            pickupView.setOnClickListener { jumpToPickup(fragment, pickup) }
            pickupLayout.addView(pickupView)
        }

        // An empty pickups list leaves no children after the clear, so the empty view becomes
        // visible.
        if (pickupLayout.getChildCount() == 0) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }

        // Scrolling back to the start means a rebuilt strip never opens partway through.
        scrollView.scrollTo(0, 0)
    }

    /**
     * onClickPickup runs for every accepted tap, before any type-specific callback. Each type
     * check below is a separate if, so every check that matches fires its own callback.
     */
    private fun jumpToPickup(fragment: Fragment, pickup: Pickup) {
        val listener = onClickPickupListener
        if (listener == null) {
            return
        }
        if (fragment.activity?.isFinishing != false) {
            return
        }

        listener.onClickPickup(pickup)

        if (pickup is Pickup.Link) {
            listener.onClickLinkPickup(pickup)
        }
        if (pickup is Pickup.Poster) {
            listener.onClickPosterPickup(pickup)
        }
        if (pickup is Pickup.Item) {
            listener.onClickItemPickup(pickup)
        }
        if (pickup is Pickup.Ranking) {
            listener.onClickRankingPickup(pickup)
        }
        if (pickup is Pickup.ContentCategory) {
            listener.onClickCategoryPickup(pickup)
        }
        if (pickup is Pickup.Group) {
            listener.onClickGroupPickup(pickup)
        }
        if (pickup is Pickup.Video) {
            listener.onClickVideoPickup()
        }
        if (pickup is Pickup.Label) {
            listener.onClickLabelPickup(pickup)
        }
        if (pickup is Pickup.Event) {
            listener.onClickEventPickup(pickup)
        }
        if (pickup is Pickup.CategoryFeed) {
            listener.onClickCategoryFeedPickup(pickup)
        }
        if (pickup is Pickup.Members) {
            listener.onClickMembersPickup(pickup)
        }
    }

    /**
     * Besides the null and finishing checks, this method also requires isAdded, because
     * Glide.with(fragment) needs the fragment to be attached.
     */
    private fun loadImage(imageView: ImageView, fragment: Fragment?, url: String) {
        if (fragment == null) {
            return
        }
        if (!fragment.isAdded) {
            return
        }
        if (fragment.activity?.isFinishing != false) {
            return
        }

        // An empty url skips Glide and shows the not-found drawable at once. For a non-empty url,
        // the placeholder shows during loading and the not-found drawable shows on error.
        if (url.isNotEmpty()) {
            val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()
            // Passing the fragment ties the request to the fragment's lifecycle, so Glide pauses
            // or clears the load along with it.
            Glide.with(fragment)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound)
        }
    }

    /**
     * Declared as a fun interface, so callers can assign a lambda.
     */
    fun interface OnClickEmptyListener {
        fun onClickEmpty()
    }

    /**
     * Implementations receive onClickPickup for every tap and then the subtype callback.
     * onClickVideoPickup gets no pickup argument.
     */
    interface OnClickPickupListener {
        fun onClickPickup(pickup: Pickup)
        fun onClickLinkPickup(pickup: Pickup.Link)
        fun onClickPosterPickup(pickup: Pickup.Poster)
        fun onClickItemPickup(pickup: Pickup.Item)
        fun onClickRankingPickup(pickup: Pickup.Ranking)
        fun onClickCategoryPickup(pickup: Pickup.ContentCategory)
        fun onClickGroupPickup(pickup: Pickup.Group)
        fun onClickVideoPickup()
        fun onClickLabelPickup(pickup: Pickup.Label)
        fun onClickEventPickup(pickup: Pickup.Event)
        fun onClickCategoryFeedPickup(pickup: Pickup.CategoryFeed)
        fun onClickMembersPickup(pickup: Pickup.Members)
    }

    /**
     * An open class whose empty onClickPickup lets subclasses react to every tap. The stored
     * category is read only by onClickRankingPickup.
     */
    open class StandardPickupListener(private val fragment: Fragment?, category: ContentCategory?) : OnClickPickupListener {
        private var category: ContentCategory?

        private val isAlive: Boolean
            get() {
                // isAlive is false when the fragment is null, its activity is null, or the
                // activity is finishing.
                fragment ?: return false
                if (fragment.activity?.isFinishing != false) {
                    return false
                }
                return true
            }

        init {
            // A category that is not at summary, or a null one, is replaced by
            // ContentCategory.createEmpty().
            this.category = if (category != null && category.isAtSummary) category else ContentCategory.createEmpty()
        }

        override fun onClickPickup(pickup: Pickup) {}

        override fun onClickLinkPickup(pickup: Pickup.Link) {
            if (!isAlive) {
                return
            }
            fragment ?: return
            val activity = fragment.activity ?: return

            // ACTION_VIEW on the parsed url lets the system choose which app handles the link.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pickup.url))
            activity.startActivity(intent)

            TrackUtil(fragment).event("コンテンツフィード", "URL", "ピックアップ", pickup.pickupId)
        }

        override fun onClickPosterPickup(pickup: Pickup.Poster) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            ArtistPageActivity.start(fragment.activity, pickup.posterId)

            TrackUtil(fragment).event("コンテンツフィード", "投稿者", "ピックアップ", pickup.posterId)
        }

        /**
         * Unlike the other handlers, this one does not check isAlive before starting the request.
         * The check happens in onSuccess instead. The block asks Backend for a one-item feed,
         * fills items as a side effect, and returns the first item, or null when the feed is
         * empty. withLoading().execute() starts the call, and failures are reported under
         * ApiTask.Failed.Alert.
         */
        override fun onClickItemPickup(pickup: Pickup.Item) {
            fragment ?: return

            val items = ArrayList<Item>()
            ApiTask2<Item?>(fragment, ApiTask.Failed.Alert) { context ->
                val feeds = Backend.sharedInstance(context).itemsFeed(FeedConf().one(pickup.itemId))
                items.addAll(feeds)
                if (feeds.isEmpty()) {
                    null
                } else {
                    feeds[0]
                }
            }.onSuccess { item ->
                item ?: return@onSuccess
                if (!isAlive) {
                    return@onSuccess
                }
                // item is feeds[0], so indexOf returns 0. ItemActivity therefore opens on the
                // first entry of items.
                val idx = items.indexOf(item)
                ItemActivity.start(fragment.activity, items, idx, null)
            }.withLoading().execute()
        }

        override fun onClickRankingPickup(pickup: Pickup.Ranking) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            // category was set in init, either to the summary category or to the createEmpty()
            // result.
            ArtistRankingActivity.start(fragment.activity, pickup.labelId, category!!.id, category!!.isShowDailyMonthly, null)

            // Labels for which Term.isTerm is true are tracked without the label id as the value.
            if (Term.isTerm(pickup.labelId)) {
                TrackUtil(fragment).event("コンテンツフィード", "ランキング", "ピックアップ")
            } else {
                TrackUtil(fragment).event("コンテンツフィード", "ランキング", "ピックアップ", pickup.labelId)
            }
        }

        override fun onClickCategoryPickup(pickup: Pickup.ContentCategory) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            ArtistActivity.startCollaboration(fragment.activity, pickup.categoryId, pickup.name)

            TrackUtil(fragment).event("コンテンツフィード", "参加者一覧", "ピックアップ", pickup.categoryId)
        }

        override fun onClickGroupPickup(pickup: Pickup.Group) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            ArtistActivity.startUnitPage(fragment.activity, pickup.groupId)

            TrackUtil(fragment).event("コンテンツフィード", "投稿者グループ", "ピックアップ", pickup.groupId)
        }

        override fun onClickVideoPickup() {
            if (!isAlive) {
                return
            }
            fragment ?: return

            // The video tab switch is broadcast with 0 as its argument.
            MoveTabReceiver.sendBroadcast(fragment.activity, MoveTabReceiver.VIDEO, 0)

            TrackUtil(fragment).event("コンテンツフィード", "動画タブ", "ピックアップ")
        }

        override fun onClickLabelPickup(pickup: Pickup.Label) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            val activity = fragment.activity
            // MainActivity first tries moveToItemLabelFeed. FeedActivity opens only when that
            // returns false, or when the activity is not a MainActivity.
            if (activity is MainActivity) {
                if (!activity.moveToItemLabelFeed(pickup.labelId)) {
                    FeedActivity.start(fragment.activity, false, pickup.labelId)
                }
            } else {
                FeedActivity.start(fragment.activity, false, pickup.labelId)
            }

            TrackUtil(fragment).event("コンテンツフィード", "アイテムラベル", "ピックアップ", pickup.labelId)
        }

        override fun onClickEventPickup(pickup: Pickup.Event) {
            if (!isAlive) {
                return
            }
            // The activity is read once here and is used both to start the screen and for
            // tracking.
            val activity = fragment?.activity ?: return

            when (pickup.type) {
                // Ranking, Present and Audition events open their own EventActivity. Any other
                // type switches MainActivity to the label tab with the label id.
                EventSummary.Type.Ranking, EventSummary.Type.Present, EventSummary.Type.Audition -> {
                    EventActivity.start(activity, pickup.labelId)
                }
                else -> {
                    MoveTabReceiver.sendBroadcast(activity, MoveTabReceiver.LABEL, pickup.labelId)
                }
            }

            TrackUtil(activity).event("コンテンツフィード", "イベントラベル", "ピックアップ", pickup.labelId)
        }

        override fun onClickCategoryFeedPickup(pickup: Pickup.CategoryFeed) {
            if (!isAlive) {
                return
            }
            // The `!!` follows isAlive, which returned true only for a non-null fragment. If the
            // activity is not a MainActivity, nothing opens and no event is tracked.
            val activity = fragment!!.activity
            if (activity is MainActivity) {
                activity.moveToCategoryFeed(pickup.categoryId)
            }
        }

        override fun onClickMembersPickup(pickup: Pickup.Members) {
            if (!isAlive) {
                return
            }
            fragment ?: return

            // The member page is opened with the group id, and that same id is the tracked value.
            ArtistActivity.startMemberPage(fragment.activity, pickup.groupId)

            TrackUtil(fragment).event("コンテンツフィード", "グループ投稿者一覧", "ピックアップ", pickup.groupId)
        }
    }
}
