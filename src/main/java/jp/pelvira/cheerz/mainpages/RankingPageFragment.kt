/*
 * A fragment that lists ranking summaries for the selected content category, with a header of
 * banners and a category selector above the list. The chosen tab is kept as an index in default
 * SharedPreferences through CategoryIndex, and currentCategory resolves that index against the
 * filtered categories list. loadSummaries fetches the summaries through ApiTask2 and Backend,
 * rebuilds the banner header, empties countDowns and installs a SummaryAdapter whose rows are
 * bound by ViewHolder.update. Promotion rows join countDowns, which the IntervalTimer created in
 * onResume refreshes until onPause disposes it. Row and banner clicks open ArtistRankingActivity,
 * and a row click first saves the list position that the next load restores.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.Calendar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.models.RankingSummary
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.ListPositionHolder
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.CategorySelectorView

import org.parceler.Parcels

class RankingPageFragment: MainPageFragment() {

    companion object {
        private const val CATEGORIES = "CATEGORIES"
        /**
         * Preference key passed to ListPositionHolder: a row click saves the scroll position under
         * it, and every successful load restores it.
         */
        private const val LIST_INDEX = "RankingFragment_LIST_INDEX"

        /**
         * The categories travel as a Parceler-wrapped argument, which onActivityCreated unwraps
         * and passes to setCategories.
         */
        fun newInstance(categories: List<ContentCategory>): RankingPageFragment {
            return RankingPageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(CATEGORIES, Parcels.wrap(categories))
                }
            }
        }

        /**
         * Removing the stored index makes CategoryIndex.get fall back to 0, so the first filtered
         * category is selected next time.
         */
        fun clearCategorySelect(context: Context) =
            CategoryIndex.clear(context)
    }

    /**
     * The stored value is a position in the filtered categories list, not a category id, and it
     * lives in default SharedPreferences, so it outlasts this fragment instance.
     */
    private object CategoryIndex {
        private const val CATEGORY_INDEX = "RankingFragment_CATEGORY_INDEX"

        fun get(context: Context): Int =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(CATEGORY_INDEX, 0)

        fun set(context: Context, index: Int) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(CATEGORY_INDEX, index)
                .apply()
        }

        /**
         * Clamps a stored index that is past the end to the last valid position. For example,
         * stored 5 with count 3 becomes 2, and with count 0 it becomes 0. saveCategoryCount still
         * receives the index read before clamping, which is 5 in that example.
         */
        fun limit(context: Context, fragment: Fragment, count: Int) {
            val preference = PreferenceManager.getDefaultSharedPreferences(context)
            val index = preference.getInt(CATEGORY_INDEX, 0)
            if (index >= count) {
                preference.edit()
                    .putInt(CATEGORY_INDEX, if (count != 0) count - 1 else 0)
                    .apply()
            }
            Backend.sharedInstance(context).saveCategoryCount(fragment, index, count)
        }

        fun clear(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(CATEGORY_INDEX)
                .apply()
        }
    }

    /**
     * Created in onResume and disposed and set to null in onPause, so it is null while the
     * fragment is paused.
     */
    private var countDownTimer: IntervalTimer? = null

    private val categorySelector: CategorySelectorView by bind(R.id.category_selector)
    private val refreshLayout: SwipeRefreshLayout by bind(R.id.refresh_layout)
    internal val rankingList: ListView by bind(R.id.ranking_list)
    /**
     * The header is inflated with rankingList as parent only for layout params and is not attached
     * here. The first access needs a non-null activity.
     */
    private val header: View by lazy {
        activity!!.layoutInflater.inflate(R.layout.header_ranking, rankingList, false)
    }
    private val bannerLayout: LinearLayout by lazy { header.findViewById<LinearLayout>(R.id.banner_layout) }

    /**
     * Holders of rows that currently show a promotion countdown. As a set, a recycled holder added
     * again counts once. Every access, including the timer's iteration, happens inside
     * synchronized(countDowns).
     */
    private val countDowns = LinkedHashSet<ViewHolder>()
    /**
     * The filtered subset of the argument categories. Its positions are the index space that
     * CategoryIndex stores and currentCategory reads.
     */
    private val categories = ArrayList<ContentCategory>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ranking_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("RankingPageFragment", "onActivityCreated")

        val categories = arguments?.getParcelable<Parcelable>(CATEGORIES)
            .let { Parcels.unwrap<List<ContentCategory>>(it) }
        // setCategories does nothing when given a null list, so missing arguments leave the
        // selector empty.
        setCategories(categories)

        refreshLayout.setOnRefreshListener { loadSummaries() }

        // The header is added as not selectable, and this happens before loadSummaries sets any
        // adapter, so it always sits above the summaries.
        rankingList.addHeaderView(header, null, false)

        // Acts only when the tapped position differs from the stored one. It stores the position,
        // updates the selector, reloads and tracks the tap. Tapping the already selected tab does
        // nothing.
        categorySelector.onCategorySelectedListener = object: CategorySelectorView.OnCategorySelectedListener {
            override fun onCategorySelected(view: View, position: Int, category: ContentCategory) {
                context?.let {
                    if (CategoryIndex.get(it) != position) {
                        CategoryIndex.set(it, position)
                        categorySelector.setSelectedCategory(category)
                        loadSummaries()
                        TrackUtil(activity)
                            .event("ランキングサマリー", "ランキングタブ選択", "タップ", category.id)
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh spinner before loading, and the load's onComplete hides it again whether
     * the call succeeds or fails.
     */
    override fun onFirstShow() {
        refreshLayout.isRefreshing = true
        loadSummaries()
    }

    override fun onResume() {
        super.onResume()

        // A single timestamp is taken per tick so all countdown rows are measured against the same
        // time. Ticks are skipped while the activity is null or finishing.
        countDownTimer = IntervalTimer(2000) {
            val now = System.currentTimeMillis()
            activity?.let { activity ->
                if (!activity.isFinishing) {
                    synchronized(countDowns) {
                        for (countDown in countDowns) {
                            countDown.updateAttention(now)
                        }
                    }
                }
            }
        }

        // Reloads on resume only for a logged-in user, showing the spinner until the request
        // completes.
        if (Backend.sharedInstance(context).user.isLoggedIn) {
            refreshLayout.isRefreshing = true
            loadSummaries()
        }
    }

    override fun onPause() {
        super.onPause()
        // The timer is disposed under the same lock the tick uses while iterating countDowns.
        synchronized(countDowns) {
            countDownTimer?.dispose()
            countDownTimer = null
        }
    }

    /**
     * Keeps the categories that are shown at summary level, plus the one with id 1. It clamps the
     * stored index to the new size before the selector is filled, so that currentCategory resolves
     * to a valid entry. The density is truncated to an Int, for example 2.75 becomes 2.
     */
    @Synchronized
    private fun setCategories(newCategories: List<ContentCategory>?) {
        newCategories?.let {
            categories.clear()
            for (category in it) {
                if (category.isAtSummary || category.id == 1L) {
                    categories.add(category)
                }
            }

            context?.let { CategoryIndex.limit(it, this, categories.size) }

            val density =  resources.displayMetrics.density.toInt()
            categorySelector.setCategories(categories, activity?.layoutInflater!!, density)
            categorySelector.setSelectedCategory(currentCategory())
        }
    }

    /**
     * Shows one row per summary in the holder. Each row's ViewHolder is stored as the view tag, so
     * a recycled convertView is rebound instead of inflated again.
     */
    private inner class SummaryAdapter constructor(private val itemHolder: RankingSummary.Holder) : BaseAdapter() {

        override fun getCount(): Int = itemHolder.summaryCount

        override fun getItem(position: Int): Any? {
            return itemHolder.getSummary(position)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView
            if (view == null) {
                // Returns null instead of a row when the fragment has lost its activity.
                val inflater = activity?.layoutInflater ?: return null
                view = inflater.inflate(R.layout.item_ranking_summary, rankingList, false) ?: return null
                val holder = ViewHolder(view)
                view.tag = holder
            }
            val holder = view.tag as ViewHolder
            holder.update(itemHolder.getSummary(position))
            return view
        }

        /**
         * Ids are list positions, so they are not stable across reloads.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * Skips the request when no category resolves or when the category id is 0. On success,
     * countDowns is cleared before the new adapter is set, so rows re-register as they are bound,
     * and the saved scroll position is then restored onto the new list.
     */
    private fun loadSummaries() {
        val category = currentCategory() ?: return
        if (category.id == 0L) return
        ApiTask2(this, ApiTask.Failed.Toast) { ctx ->
            Backend.sharedInstance(ctx).postersRankingSummary(category.id)
        }
        .onComplete { refreshLayout.isRefreshing = false }
        .onSuccess { holder ->
            addHeaders(holder)
            synchronized(countDowns) {
                countDowns.clear()
            }
            rankingList.adapter = SummaryAdapter(holder)
            ListPositionHolder(activity!!, LIST_INDEX).restore(rankingList)
        }
        .execute()
    }

    /**
     * Always clears the old banners first. When there are banners, it adds one view per banner
     * followed by a single separator. If the activity is gone, it returns after clearing and
     * leaves the visibility unchanged.
     */
    private fun addHeaders(holder: RankingSummary.Holder) {
        bannerLayout.removeAllViews()
        if (holder.banners.isNotEmpty()) {
            val inflater = activity?.layoutInflater ?: return
            bannerLayout.visibility = View.VISIBLE
            val views = holder.banners.map {
                createBannerView(inflater, bannerLayout, it)
            }

            for (view in views) {
                bannerLayout.addView(view)
            }

            inflater.inflate(R.layout.banner_ranking_separator, bannerLayout, false)
                ?.let { bannerLayout.addView(it) }
        } else {
            bannerLayout.visibility = View.GONE // 非表示
        }
    }

    /**
     * Today's and this month's rankings are tracked with fixed labels. Any other summary is
     * tracked as a label ranking with labelId as the event value.
     */
    internal fun sendEvent(labelId: Long) {
        val util = TrackUtil(this)
        if (labelId == Term.RANKING_TODAY) {
            util.event("ランキングサマリー", "本日のランキング", "画面遷移")
        } else if (labelId == Term.RANKING_THIS_MONTH) {
            util.event("ランキングサマリー", "今月のランキング", "画面遷移")
        } else {
            util.event("ランキングサマリー", "ラベルランキング", "画面遷移", labelId)
        }
    }

    /**
     * A missing context gives index -1. That, and any index outside the filtered list, yields
     * null, which callers treat as "do nothing".
     */
    internal fun currentCategory(): ContentCategory? {
        val index = context?.let { CategoryIndex.get(it) } ?: -1
        return if (index >= 0 && index < categories.size) categories[index] else null
    }

    /**
     * The image ratio is fixed to 200 by 600 before the image loads. The click reads
     * currentCategory at click time, not when the banner was built, so it follows later tab
     * changes.
     */
    private fun createBannerView(inflater: LayoutInflater, parent: LinearLayout, banner: RankingSummary.Banner): View {
        val view = inflater.inflate(R.layout.banner_ranking, parent, false)

        val coverImage = view.findViewById<AutoRatioImageView>(R.id.cover_image)
        coverImage.resetHeightRatio(200, 600)
        loadNoCacheImage(coverImage, banner.imageUrl)

        view.setOnClickListener { clicked ->
            val category = currentCategory()
            if (category != null) {
                ArtistRankingActivity.start(activity, banner.posterLabelId,
                    category.id, category.isShowDailyMonthly, banner.labelName)
            }
        }
        return view
    }

    /**
     * Skips Glide's memory and disk caches, so banner images are fetched again on every load,
     * unlike loadImage below. It does nothing once the fragment is detached or its activity is
     * finishing, and an empty URL shows the not-found card directly.
     */
    private fun loadNoCacheImage(imageView: ImageView, url: String) {
        if (!isAdded || activity == null || activity!!.isFinishing) return

        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.lib_card_loading)
                .error(R.drawable.lib_card_notfound)
                .fallback(R.drawable.lib_card_notfound)
                .dontAnimate()
                .fitCenter()
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound)
        }
    }

    /**
     * Same as loadNoCacheImage except that Glide's default caching applies. This is used for the
     * rank thumbnails in rows.
     */
    private fun loadImage(imageView: ImageView, url: String) {
        if (!isAdded || activity == null || activity!!.isFinishing) return

        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading)
                .error(R.drawable.lib_card_notfound)
                .fallback(R.drawable.lib_card_notfound)
                .dontAnimate()
                .fitCenter()
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound)
        }
    }

    inner class ViewHolder constructor(val view: View)  {
        val imageView1: ImageView by view.bind(R.id.image_1)
        val imageView2: ImageView by view.bind(R.id.image_2)
        val imageView3: ImageView by view.bind(R.id.image_3)
        val imageView4: ImageView by view.bind(R.id.image_4)
        val imageView5: ImageView by view.bind(R.id.image_5)
        val rankingCaption: TextView by view.bind(R.id.ranking_caption)
        val rangeText: TextView by view.bind(R.id.range_text)
        val attention1: TextView by view.bind(R.id.attention_label_1)
        val attention2: TextView by view.bind(R.id.attention_label_2)
        val attention3: TextView by view.bind(R.id.attention_label_3)
        val extraLayout: View by view.bind(R.id.extra_layout)
        val rankingCaptionEx: TextView by view.bind(R.id.ranking_caption_ex)
        val rangeTextEx: TextView by view.bind(R.id.range_text_ex)

        /**
         * The five image views are in rank order, so index i shows rank i+1 of the summary.
         */
        var imageViews = arrayOf(
            imageView1,
            imageView2,
            imageView3,
            imageView4,
            imageView5
        )

        var summary: RankingSummary? = null


        /**
         * Today's and this month's summaries show a fixed caption and the current date or month.
         * Other summaries show their name, in pink with countdown registration when promoted.
         * Summaries with extra data show two date ranges. The holder keeps the summary so that
         * timer ticks can recompute its attention labels.
         */
        fun update(summary: RankingSummary) {

            this.summary = summary

            if (summary.id == Term.RANKING_TODAY) {
                extraLayout.visibility = View.GONE
                rankingCaption.visibility = View.VISIBLE
                rankingCaption.setText(R.string.daily_ranking)
                rankingCaption.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                val today = CalendarUtil.sharedInstance().getToday(true)
                rangeText.text = CalendarUtil.sharedInstance()
                    .getFormatted(getString(R.string.date_format_ymd), today)
            } else if (summary.id == Term.RANKING_THIS_MONTH) {
                extraLayout.visibility = View.GONE
                rankingCaption.visibility = View.VISIBLE
                rankingCaption.setText(R.string.monthly_ranking)
                rankingCaption.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                val today = CalendarUtil.sharedInstance().getToday(true)
                rangeText.text = CalendarUtil.sharedInstance()
                    .getFormatted(getString(R.string.date_format_ym), today)
            } else {
                // Joining countDowns lets the timer keep this row's countdown current, and the
                // immediate updateAttention call fills it in without waiting for the next tick.
                if (summary.isPromotion) {
                    rankingCaption.text = summary.name
                    rankingCaption.setTextColor(ContextCompat.getColor(context!!, R.color.cheerz_pink))
                    synchronized(countDowns) {
                        countDowns.add(this)
                        updateAttention(System.currentTimeMillis())
                    }
                } else {
                    rankingCaption.text = summary.name
                    rankingCaption.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                    // Leaving countDowns stops timer updates for a recycled holder that previously
                    // showed a promotion.
                    synchronized(countDowns) {
                        countDowns.remove(this)
                        updateAttention(0)
                    }
                }

                if (summary.hasExtra) {
                    rankingCaption.visibility = View.GONE
                    extraLayout.visibility = View.VISIBLE
                    val start = CalendarUtil.sharedInstance().getCalendar(summary.startTime)
                    val end = CalendarUtil.sharedInstance().getCalendar(summary.endTime)
                    rangeText.text = getString(R.string.range_counts_base, dateRange(start), dateRange(end))
                    // The extra caption is HTML-formatted, while the main range uses
                    // range_counts_base instead of range_counts.
                    rankingCaptionEx.text = extraCaption(summary.name)
                    val startEx = CalendarUtil.sharedInstance().getCalendar(summary.extraStart)
                    val endEx = CalendarUtil.sharedInstance().getCalendar(summary.extraEnd)
                    rangeTextEx.text = getString(R.string.range_counts_ex, dateRange(startEx), dateRange(endEx))
                } else {
                    extraLayout.visibility = View.GONE
                    rankingCaption.visibility = View.VISIBLE
                    val start = CalendarUtil.sharedInstance().getCalendar(summary.startTime)
                    val end = CalendarUtil.sharedInstance().getCalendar(summary.endTime)
                    rangeText.text = getString(R.string.range_counts, dateRange(start), dateRange(end))
                }
            }

            // All five images are reset first so a recycled row keeps no thumbnails from its
            // previous summary. Only the first min(5, ranks.size) images are then loaded; the rest
            // stay on the loading card.
            for (i in 0..4) {
                imageViews[i].setImageResource(R.drawable.lib_card_loading)
            }

            for (i in 0..4) {
                val rank: RankingSummary.Rank? = if (summary.ranks.size > i) summary.ranks[i] else null
                rank?.let {
                    loadImage(imageViews[i], it.imageUrl)
                }
            }

            // The scroll position is saved before leaving, so the next loadSummaries restores the
            // list to this row.
            view.setOnClickListener {
                sendEvent(summary.id)

                ListPositionHolder(activity!!, LIST_INDEX).save(rankingList)

                val category = currentCategory()
                if (category != null) {
                    ArtistRankingActivity.start(activity, summary.id,
                        category.id, category.isShowDailyMonthly, rankingCaption.text.toString())
                }
            }
        }

        /**
         * The name is HTML-escaped before it goes into the formatted string, so markup in a name
         * is shown as literal text. A null caption gives null.
         */
        private fun extraCaption(caption: String?): Spanned? {
            return caption?.let {
                val name = Html.escapeHtml(it)
                Html.fromHtml(getString(R.string.extra_event, name))
            }
        }

        private fun dateRange(calendar: Calendar): String {
            val format = getString(R.string.date_format_full)
            return CalendarUtil.sharedInstance().getFormatted(format, calendar)
        }

        /**
         * Picks the label from the remaining seconds. A negative value shows the just-ended label,
         * nothing once finished, or "counting" otherwise. Zero shows "counting". Under a day it
         * shows hours, or minutes when under an hour. A day or more shows whole days. For example,
         * 5400 gives 90 minutes, which is hours 1; 1800 gives hours 0 and minutes 30; 200000 gives
         * 2 days.
         */
        fun updateAttention(now: Long) {
            summary?.let {
                val seconds = it.getRestSeconds(now)
                if (seconds < 0) {
                    if (it.isJustEnded) {
                        attention1.visibility = View.GONE
                        attention2.visibility = View.GONE
                        attention3.visibility = View.VISIBLE
                    } else if (it.isFinished) {
                        attention1.visibility = View.GONE
                        attention2.visibility = View.GONE
                        attention3.visibility = View.GONE
                    } else {
                        attention1.visibility = View.GONE
                        attention2.visibility = View.VISIBLE
                        attention2.setText(R.string.counting)
                        attention3.visibility = View.GONE
                    }
                } else if (seconds == 0) {
                    attention1.visibility = View.GONE
                    attention2.visibility = View.VISIBLE
                    attention2.setText(R.string.counting)
                    attention3.visibility = View.GONE
                } else if (seconds < 86400) {
                    val minutes = seconds / 60
                    val hours = minutes / 60
                    val minutesOfHour = minutes % 60
                    if (hours > 0) {
                        attention1.text = getString(R.string.dead_end_hours, hours)
                    } else {
                        attention1.text = getString(R.string.dead_end_minutes, minutesOfHour)
                    }
                    attention1.visibility = View.VISIBLE
                    attention2.visibility = View.GONE
                    attention3.visibility = View.GONE
                } else {
                    val days = seconds / 86400
                    attention2.text = getString(R.string.dead_end_days, days)
                    attention1.visibility = View.GONE
                    attention2.visibility = View.VISIBLE
                    attention3.visibility = View.GONE
                }
            }
        }
    }
}
