/*
 * Shows a ranked list of posters for one term or label within a content category, with a drop-down
 * list for switching between labels. onCreate reads the launch extras, then starts two independent
 * requests: loadRanking fetches the ranking into RankingAdapter, and loadLabels fetches the label
 * summary into LabelAdapter. The selected labelId, categoryId and labelAdapter are shared by both
 * paths, and each completion calls initEventLink. Whichever finishes second sees the other's
 * result and sets the optional event-link header above the list. Selecting a label changes
 * labelId, reloads the ranking and sends a tracking event, while row buttons open the artist page
 * or the fan ranking.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Calendar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.models.RankingSummary
import jp.pelvira.cheerz.utils.ListPositionHolder
import jp.pelvira.cheerz.utils.TrackUtil

class ArtistRankingActivity : AppCompatActivity() {
    private val headerLayout by Views.bind<View>(this, R.id.header_layout)
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val listView by Views.bind<ListView>(this, R.id.list_view)
    private val emptyView by Views.bind<View>(this, R.id.empty_view)
    private val labelButton by Views.bind<View>(this, R.id.label_button)
    private val labelText by Views.bind<TextView>(this, R.id.label_text)
    private val labelMarker by Views.bind<ImageView>(this, R.id.label_marker)
    private val labelList by Views.bind<ListView>(this, R.id.label_list)
    /**
     * Inflated against listView so it gets list layout params, but not attached; initEventLink
     * adds or removes it as a list header.
     */
    private val headerButton: View by lazy {
        layoutInflater.inflate(R.layout.header_artist_ranking, listView, false)
    }
    /**
     * The selected label or one of the TERM_* pseudo ids. It decides the ranking date, the
     * highlighted drop-down row, the event URL and which tracking and supporter event is built.
     */
    private var labelId = 0L
    private var categoryId = 0L
    private var labelAdapter: LabelAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_ranking)

        LogUtil.i("ArtistRankingActivity", "onCreate")

        backButton.setOnClickListener {
            onBackPressed()
        }

        listView.isScrollingCacheEnabled = false

        // A missing extra defaults to this month's ranking in category 1.
        labelId = intent.getLongExtra(LABEL_ID, TERM_THIS_MONTH)
        categoryId = intent.getLongExtra(CONTENT_CATEGORY, 1)
        val caption = intent.getStringExtra(CAPTION)
        val dailyMonthly = intent.getBooleanExtra(DAILY_MONTHLY, false)

        labelText.text = caption

        // Toggles the drop-down only when the marker is shown (loadLabels hides it for category 0)
        // and the labels have been built. Otherwise taps do nothing.
        labelButton.setOnClickListener {
            if (labelMarker.visibility == View.VISIBLE && labelAdapter != null) {
                if (labelList.visibility != View.VISIBLE) {
                    labelList.visibility = View.VISIBLE
                    labelMarker.setImageResource(R.drawable.common_arrow_pink_up)
                    // labelId may have changed since the list was last shown, so rows are redrawn
                    // to move the highlight in LabelAdapter.getView.
                    labelAdapter?.notifyDataSetChanged()
                } else {
                    labelList.visibility = View.GONE
                    labelMarker.setImageResource(R.drawable.common_arrow_pink_down)
                }
            }
        }

        // Updates labelId before loadRanking, because loadRanking derives the date and request
        // from it. The tapped item's caption replaces the header text once the ranking arrives.
        labelList.setOnItemClickListener { _, _, position, _ ->
            labelAdapter?.let { adapter ->
                val item = adapter.getItem(position) as LabelAdapter.Item
                labelId = item.labelId
                labelList.visibility = View.GONE
                labelMarker.setImageResource(R.drawable.common_arrow_pink_down)
                loadRanking(item.caption)

                val tracker = TrackUtil(this)
                // The four fixed terms report categoryId as the event value, while any other label
                // reports its own id.
                when (labelId) {
                    TERM_TODAY -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u672c\u65e5\u306e\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", categoryId)
                    TERM_YESTERDAY -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u6628\u65e5\u306e\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", categoryId)
                    TERM_THIS_MONTH -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u4eca\u6708\u306e\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", categoryId)
                    TERM_LAST_MONTH -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u5148\u6708\u306e\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", categoryId)
                    else -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u30e9\u30f3\u30ad\u30f3\u30b0\u30d8\u30c3\u30c0\u9078\u629e", "\u753b\u9762\u9077\u79fb", labelId)
                }
            }
        }

        // Both requests run independently, so their callbacks may arrive in either order;
        // initLabels and the ranking success path each cope with the other being unfinished.
        loadRanking(caption)
        loadLabels(dailyMonthly)
    }

    /**
     * Width left for the caption: header width minus the button's horizontal margins, minus the
     * marker and its margins when shown. For example, 1080 − (16+16) − (48+8+8) = 984. The result
     * is 0 or less before the header has been laid out.
     */
    private fun maxLabelTextWidth(): Int {
        var width = headerLayout.width
        val p = labelButton.layoutParams as RelativeLayout.LayoutParams
        width -= p.leftMargin + p.rightMargin
        if (labelMarker.visibility == View.VISIBLE) {
            val mp = labelMarker.layoutParams as LinearLayout.LayoutParams
            width -= labelMarker.width + mp.leftMargin + mp.rightMargin
        }
        return width
    }

    /**
     * Writes the current selection back into the launch intent, so a later read of LABEL_ID from
     * it gets the selection instead of the launch value.
     */
    override fun onPause() {
        super.onPause()
        intent.putExtra(LABEL_ID, labelId)
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30")
    }

    /**
     * Back first closes an open drop-down; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        when (labelList.visibility) {
            View.VISIBLE -> {
                labelList.visibility = View.GONE
                labelMarker.setImageResource(R.drawable.common_arrow_pink_down)
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Shows the header only when the selected label has an event URL. With labelAdapter still
     * null, the URL is null and any header is removed.
     */
    private fun initEventLink() {
        val eventUrl = labelAdapter?.eventUrl(labelId)
        val adapter = listView.adapter

        // The adapter is detached while the header view is changed
        try {
            listView.adapter = null
            if (eventUrl != null) {
                headerButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(eventUrl))
                    startActivity(intent)
                }
                // Removing first keeps the header from being added twice when this runs again for
                // the same label. Removing a header that is not present is harmless.
                listView.removeHeaderView(headerButton)
                listView.addHeaderView(headerButton)
            } else {
                listView.removeHeaderView(headerButton)
            }
        } finally {
            // Restores the adapter that was attached on entry; when there was none, the list stays
            // without an adapter.
            if (adapter != null) {
                listView.adapter = adapter
            }
        }
    }

    /**
     * Yesterday moves the date back one day and last month moves it back one month. All other
     * labels, including this month and server labels, use today. Calendar clamps the day, so March
     * 31 minus one month becomes the last day of February.
     */
    private fun loadRanking(caption: String?) {
        val date = CalendarUtil.sharedInstance().getToday(true)
        if (labelId == TERM_YESTERDAY) {
            date.add(Calendar.DAY_OF_MONTH, -1)
        } else if (labelId == TERM_LAST_MONTH) {
            date.add(Calendar.MONTH, -1)
        }

        // Clears the previous ranking and header so stale rows are not shown or tapped while the
        // request is pending.
        listView.adapter = null
        listView.removeHeaderView(headerButton)
        emptyView.visibility = View.INVISIBLE

        ApiTask2(this, ApiTask.Failed.Toast) { context ->
            Backend.sharedInstance(context).postersRanking(date, labelId, categoryId)
        }.onSuccess {
            // A null poster list becomes an empty adapter, which shows the empty view instead of
            // restoring a saved position.
            val adapter = RankingAdapter(it?.posters)
            listView.adapter = adapter
            listView.emptyView = emptyView
            if (adapter.count == 0) {
                emptyView.visibility = View.VISIBLE
            } else {
                ListPositionHolder(this, LIST_INDEX).restore(listView)
            }
            // Runs after the new adapter is attached, so the header is re-added for the new
            // labelId if it has an event URL.
            initEventLink()
            // A caption from the intent or the tapped label takes precedence; the server's ranking
            // title is used only when that caption is null.
            resetCaption(caption ?: it?.title)
        }.onFailure {
            emptyView.visibility = View.VISIBLE
        }.withLoading().execute()
    }

    /**
     * A null caption leaves the current text. The max width is recomputed before setting text
     * because the header width and marker visibility can differ from when the text was last set.
     */
    private fun resetCaption(caption: String?) {
        caption?.let {
            LogUtil.d("resetCaption", labelText.maxWidth)
            labelText.maxWidth = maxLabelTextWidth()
            labelText.text = it
        }
    }

    /**
     * Category 0 has no label summary: the marker is hidden, which also disables the drop-down.
     * The adapter then holds only the fixed terms, or nothing when dailyMonthly is false.
     */
    private fun loadLabels(dailyMonthly: Boolean) {
        if (categoryId == 0L) {
            labelMarker.visibility = View.GONE
            initLabels(null, dailyMonthly)
        } else {
            labelMarker.visibility = View.VISIBLE
            ApiTask2(this, ApiTask.Failed.Alert) { context ->
                Backend.sharedInstance(context).postersRankingSummary(categoryId)
            }.onSuccess {
                initLabels(it, dailyMonthly)
            }.execute()
        }
    }

    /**
     * Called once per screen from loadLabels. It replaces the adapter that the drop-down and
     * eventUrl read.
     */
    private fun initLabels(summary: RankingSummary.Holder?, dailyMonthly: Boolean) {
        labelAdapter = LabelAdapter(summary, dailyMonthly)
        labelList.adapter = labelAdapter

        // A header count of zero means that either the ranking has not arrived yet or it had no
        // event link. Retrying here covers the case where the ranking finished before the labels.
        if (listView.headerViewsCount == 0) {
            initEventLink()
        }

        // When labelId matches a known item, its caption overrides the launch caption. Otherwise
        // the header text stays as it was.
        labelAdapter?.getCaption(labelId)?.let {
            labelText.text = it
        }
    }

    /**
     * Holds the drop-down rows: the four fixed terms when dailyMonthly is set, followed by the
     * summary labels in server order. It also keeps banners, which are never listed and are used
     * only to look up event URLs.
     */
    private inner class LabelAdapter(summary: RankingSummary.Holder?, dailyMonthly: Boolean) : BaseAdapter() {
        inner class Item(var labelId: Long, var caption: String?, var url: String?)

        private val items = mutableListOf<Item>()
        /**
         * Banner entries have no caption and are never listed; getCount and getView read only
         * items.
         */
        private val banners = mutableListOf<Item>()

        init {
            if (dailyMonthly) {
                items.add(Item(TERM_TODAY, getString(R.string.ranking_today), null))
                items.add(Item(TERM_YESTERDAY, getString(R.string.ranking_yesterday), null))
                items.add(Item(TERM_THIS_MONTH, getString(R.string.ranking_this_month), null))
                items.add(Item(TERM_LAST_MONTH, getString(R.string.ranking_last_month), null))
            }
            /**
             * Summary and banner entries whose ids Term.isTerm accepts are dropped, so only the
             * four local items carry fixed-term ids.
             */
            summary?.let { data ->
                data.summaries.filterNot { Term.isTerm(it.id) }.forEach {
                    items.add(Item(it.id, it.name, it.eventUrl))
                }
                data.banners.filterNot { Term.isTerm(it.posterLabelId) }.forEach {
                    banners.add(Item(it.posterLabelId, null, it.eventUrl))
                }
            }
        }

        fun getCaption(labelId: Long): String? {
            return items.firstOrNull { it.labelId == labelId }?.caption
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_group, parent, false)
            val item = items[position]
            view.findViewById<TextView>(R.id.caption).apply {
                text = item.caption
                // Highlights the row for the activity's current labelId, not this adapter's
                // parameter. This is why notifyDataSetChanged is needed after the selection
                // changes.
                if (item.labelId == labelId) {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_triangle_right, 0, 0, 0)
                    setTextColor(ContextCompat.getColor(this@ArtistRankingActivity, R.color.cheerz_pink))
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    setTextColor(Color.WHITE)
                }
            }
            view.tag = item
            return view
        }

        /**
         * Uses the first listed item with this id if it carries a URL. If no item matches, or the
         * match has a null URL, it falls back to the first matching banner, whose URL may also be
         * null.
         */
        fun eventUrl(labelId: Long): String? {
            items.firstOrNull { it.labelId == labelId }?.let {
                it.url?.let {
                    return it
                }
            }
            banners.firstOrNull { it.labelId == labelId }?.let {
                return it.url
            }
            return null
        }
    }

    /**
     * A null poster list is treated as empty, so getCount returns 0 and no row is built.
     */
    private inner class RankingAdapter(posters: List<Poster>?) : BaseAdapter() {
        private val posters = posters ?: listOf()

        override fun getCount(): Int = posters.size

        override fun getItem(position: Int): Any = posters[position]

        override fun getItemId(position: Int): Long = position.toLong()

        @Synchronized
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Each new row stores its ViewHolder in the tag; recycled rows reuse it and are fully
            // rewritten by update.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_artist, parent, false).apply {
                tag = ViewHolder(this)
            }
            val holder = view.tag as ViewHolder
            holder.update(posters[position])
            return view
        }

        inner class ViewHolder(view: View) {
            private val rankingText by Views.bind<TextView>(view, R.id.ranking_text)
            private val iconImage by Views.bind<ImageView>(view, R.id.icon_image)
            private val favoriteIcon by Views.bind<View>(view, R.id.favorite_icon)
            private val nameText by Views.bind<TextView>(view, R.id.name_text)
            private val cheersCount by Views.bind<TextView>(view, R.id.cheers_count)
            private val supporter1 by Views.bind<ImageView>(view, R.id.supporter_1)
            private val supporter2 by Views.bind<ImageView>(view, R.id.supporter_2)
            private val supporter3 by Views.bind<ImageView>(view, R.id.supporter_3)
            private val artistButton by Views.bind<View>(view, R.id.artist_button)
            private val supporterButton by Views.bind<View>(view, R.id.supporter_button)
            private val fanRankingText by Views.bind<TextView>(view, R.id.fan_ranking_text)
            private val supporterViews: Array<ImageView> by lazy {
                arrayOf(supporter1, supporter2, supporter3)
            }

            /**
             * Rewrites every field of a recycled row for this poster, including listeners, so no
             * state from the previous poster remains.
             */
            @Synchronized
            fun update(poster: Poster) {
                val activity = this@ArtistRankingActivity
                artistButton.setBackgroundColor(poster.color)
                // The artist button always takes the poster color. A color of 0 gives the
                // supporter button the default ranking color instead.
                if (poster.color == 0) {
                    supporterButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.ranking_supporter_button))
                } else {
                    supporterButton.setBackgroundColor(poster.color)
                }
                // Only an exact match with ranking_bg_1 switches the count and fan-ranking text to
                // their strong colors.
                if (poster.color == ContextCompat.getColor(activity, R.color.ranking_bg_1)) {
                    cheersCount.setTextColor(ContextCompat.getColor(activity, R.color.description_text_strong))
                    fanRankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_fanranking_strong))
                } else {
                    cheersCount.setTextColor(ContextCompat.getColor(activity, R.color.description_text))
                    fanRankingText.setTextColor(ContextCompat.getColor(activity, R.color.gray))
                }

                val ranking = poster.posterRanking
                // Rank 0 is shown as "-"; other ranks go through the digit_3 format.
                rankingText.text = if (ranking == 0) {
                    "-"
                } else {
                    getString(R.string.digit_3, ranking)
                }
                // Font size shrinks with the length of the formatted text: 1 character uses 11pt,
                // 2 characters use 7pt, and 3 or more use 5pt.
                when (rankingText.text.length) {
                    1 -> {
                        rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11f)
                    }
                    2 -> {
                        rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7f)
                    }
                    else -> {
                        rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5f)
                    }
                }
                // Ranks 1 to 4 get their own colors, and every other value, including 0, gets
                // ranking_5.
                when (poster.posterRanking) {
                    1 -> rankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_1))
                    2 -> rankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_2))
                    3 -> rankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_3))
                    4 -> rankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_4))
                    else -> rankingText.setTextColor(ContextCompat.getColor(activity, R.color.ranking_5))
                }
                loadImage(iconImage, poster.imageUrl)
                nameText.text = poster.name
                cheersCount.text = getString(R.string.digit_3, poster.counts.cheer)
                favoriteIcon.visibility = if (poster.isFavorite) View.VISIBLE else View.GONE

                val supporters = poster.supporters
                // Each of the three slots is cleared before loading, so a recycled row never keeps
                // a previous poster's image. Supporters beyond the third are ignored, and missing
                // ones leave blank slots.
                supporterViews.forEachIndexed { i, imageView ->
                    imageView.setImageBitmap(null)
                    supporters.getOrNull(i)?.let {
                        loadCircleImage(imageView, it.thumbnailUrl)
                    }
                }

                // The list position is saved before leaving, so the next loadRanking that returns
                // rows can restore it under the same LIST_INDEX key.
                artistButton.setOnClickListener {
                    ListPositionHolder(activity, LIST_INDEX).save(listView)
                    ArtistPageActivity.start(activity, poster.posterId)
                }
                supporterButton.setOnClickListener {
                    val tracker = TrackUtil(activity)
                    // Fixed terms report the poster id as the event value, while any other label
                    // reports labelId.
                    when (labelId) {
                        TERM_TODAY -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u672c\u65e5\u306e\u30d5\u30a1\u30f3\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", poster.posterId)
                        TERM_YESTERDAY -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u6628\u65e5\u306e\u30d5\u30a1\u30f3\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", poster.posterId)
                        TERM_THIS_MONTH -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u4eca\u6708\u306e\u30d5\u30a1\u30f3\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", poster.posterId)
                        TERM_LAST_MONTH -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u5148\u6708\u306e\u30d5\u30a1\u30f3\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", poster.posterId)
                        else -> tracker.event("\u30e9\u30f3\u30ad\u30f3\u30b0\u8a73\u7d30", "\u30e9\u30d9\u30eb\u306e\u30d5\u30a1\u30f3\u30e9\u30f3\u30ad\u30f3\u30b0", "\u753b\u9762\u9077\u79fb", labelId)
                    }
                    ListPositionHolder(activity, LIST_INDEX).save(listView)
                    // Uses the caption currently shown in the header. The fixed terms and label 0
                    // build a category-scoped event with categoryId, and any other label builds a
                    // label event with labelId.
                    val event = when (labelId) {
                        TERM_TODAY -> Supporter.Event.createTodayEvent(labelText.text.toString(), poster.posterId, categoryId)
                        TERM_YESTERDAY -> Supporter.Event.createYesterdayEvent(labelText.text.toString(), poster.posterId, categoryId)
                        TERM_THIS_MONTH -> Supporter.Event.createThisMonthEvent(labelText.text.toString(), poster.posterId, categoryId)
                        TERM_LAST_MONTH -> Supporter.Event.createLastMonthEvent(labelText.text.toString(), poster.posterId, categoryId)
                        else -> if (labelId == 0L) Supporter.Event.createContentCategoryEvent(labelText.text.toString(), poster.posterId, categoryId)
                            else Supporter.Event.createLabelEvent(labelText.text.toString(), poster.posterId, labelId)
                    }
                    FanRankingActivity.start(activity, event)
                }
            }

            /**
             * Returns early while the activity is finishing, leaving the slot cleared. A null or
             * empty URL shows the non-circular not-found drawable.
             */
            fun loadCircleImage(imageView: ImageView, url: String?) {
                val activity = this@ArtistRankingActivity
                if (activity.isFinishing) return
                if (!url.isNullOrEmpty()) {
                    Glide.with(activity)
                            .asBitmap()
                            .load(url)
                            .apply(RequestOptions()
                                    .placeholder(R.drawable.lib_card_loading_circle)
                                    .error(R.drawable.lib_card_notfound_circle)
                                    .fallback(R.drawable.lib_card_notfound_circle)
                                    .dontAnimate()
                                    .fitCenter()
                                    .circleCrop())
                            .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }

            /**
             * The same as loadCircleImage, but without the circle crop and with the rectangular
             * placeholder.
             */
            private fun loadImage(imageView: ImageView, url: String?) {
                val activity = this@ArtistRankingActivity
                if (activity.isFinishing) return
                if (!url.isNullOrEmpty()) {
                    Glide.with(activity)
                            .asBitmap()
                            .load(url)
                            .apply(RequestOptions().placeholder(R.drawable.lib_card_loading)
                                    .error(R.drawable.lib_card_notfound)
                                    .fallback(R.drawable.lib_card_notfound)
                                    .dontAnimate()
                                    .fitCenter()
                            )
                            .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }
    }

    companion object {
        private const val LABEL_ID = "LABEL_ID"
        private const val CAPTION = "CAPTION"
        private const val CONTENT_CATEGORY = "CONTENT_CATEGORY"
        private const val DAILY_MONTHLY = "DAILY_MONTHLY"
        /**
         * The preference key used by ListPositionHolder to save and restore the list position.
         */
        private const val LIST_INDEX = "ArtistRankingFragment_LIST_INDEX"

        // Pseudo label ids of the fixed term rankings
        private const val TERM_TODAY = Long.MIN_VALUE
        /**
         * Each pseudo id is compared by equality against labelId in loadRanking, the click
         * handlers and LabelAdapter.
         */
        private const val TERM_YESTERDAY = Long.MIN_VALUE + 1
        private const val TERM_THIS_MONTH = Long.MIN_VALUE + 2
        private const val TERM_LAST_MONTH = Long.MIN_VALUE + 3

        /**
         * Does nothing when the context is null. The caption may be null, in which case the
         * ranking title or the label caption supplies the header text.
         */
        fun start(context: Context?, labelId: Long, contentCategory: Long, dailyMonthly: Boolean, caption: String?) {
            context?.let {
                val intent = Intent(it, ArtistRankingActivity::class.java).apply {
                    putExtra(LABEL_ID, labelId)
                    putExtra(CAPTION, caption)
                    putExtra(CONTENT_CATEGORY, contentCategory)
                    putExtra(DAILY_MONTHLY, dailyMonthly)
                }
                it.startActivity(intent)
            }
        }
    }
}
