/*
 * Shows event summaries in two switchable tabs, each with its own swipe-to-refresh list, where the
 * first tab fetches with eventsList(false) and the second with eventsList(true). Tab clicks and
 * pull-to-refresh call showDoing or showDone, which toggle which layout is visible and either
 * reuse the adapter's cached items or start an ApiTask2 request whose success replaces the adapter
 * contents. Each row's ViewHolder draws the cover, a status line with a remaining-time text, and a
 * row of poster icons chosen by event type. Bound holders are added to the shared countDowns list,
 * which a timer running between onResume and onPause sweeps to redraw their remaining time, with
 * both sides locking on that list.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.views.FixedRatioImageView
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * Data loading waits for the onFirstShow hook from MainPageFragment; onActivityCreated only wires
 * listeners, adapters and the initial tab selection.
 */
class EventPageFragment : MainPageFragment() {

    // Views
    private val selectDoing by bind<View>(this, R.id.select_doing)
    private val selectDone by bind<View>(this, R.id.select_done)

    /**
     * showDoing and showDone always set one of the two tab layouts VISIBLE and the other GONE, so
     * only one list shows at a time.
     */
    private val doingEventLayout by bind<View>(this, R.id.doing_event_layout)
    private val doingRefreshLayout by bind<SwipeRefreshLayout>(this, R.id.doing_refresh_layout)
    private val doingEventList by bind<ListView>(this, R.id.doing_event_list)
    private val doingEmptyView by bind<View>(this, R.id.doing_empty_view)

    private val doneEventLayout by bind<View>(this, R.id.done_event_layout)
    private val doneRefreshLayout by bind<SwipeRefreshLayout>(this, R.id.done_refresh_layout)
    private val doneEventList by bind<ListView>(this, R.id.done_event_list)
    private val doneEmptyView by bind<View>(this, R.id.done_empty_view)

    /**
     * Inflated with the list as parent so layout params resolve, but not attached; activity!!
     * requires that the first read happens after attachment, which onActivityCreated guarantees.
     */
    private val header by lazy { activity!!.layoutInflater.inflate(R.layout.header_ranking, doingEventList, false) }

    /**
     * Separate adapters let each tab keep its own items, so switching back to a tab that already
     * has rows skips the network request.
     */
    private val doingAdapter by lazy { EventAdapter() }
    private val doneAdapter by lazy { EventAdapter() }

    /**
     * Holders whose remaining-time text the timer redraws; every read and write is done while
     * holding this list's monitor, since the timer callback and ViewHolder.update both touch it.
     */
    private val countDowns = ArrayList<ViewHolder>()
    /**
     * Non-null only between onResume and onPause.
     */
    private var countDownTimer: IntervalTimer? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("RankingPageFragment", "onActivityCreated")

        // Pull-to-refresh always forces a new request for that tab, even when items are cached.
        doingRefreshLayout.setOnRefreshListener { showDoing(true) }
        doneRefreshLayout.setOnRefreshListener { showDone(true) }

        // The list shows its empty view whenever its adapter reports no rows, including after a
        // reset with an empty result.
        doingEventList.setEmptyView(doingEmptyView)
        doneEventList.setEmptyView(doneEmptyView)

        // The header is added before the adapter is set, which older Android releases require;
        // passing false makes it non-selectable. Only the first tab's list gets it.
        doingEventList.addHeaderView(header, null, false)
        doingEventList.adapter = doingAdapter
        doneEventList.adapter = doneAdapter

        // Starting with the first tab selected makes the first loadSummaries call fetch that tab.
        selectDoing.isSelected = true
        selectDoing.setOnClickListener {
            selectDoing.isSelected = true
            selectDone.isSelected = false
            // refresh=false reuses this tab's cached rows when there are any, so repeated tab
            // switches do not refetch.
            showDoing(false)
            TrackUtil(activity).event("イベント一覧", "開催予定・開催中", "タップ")
        }

        selectDone.setOnClickListener {
            selectDoing.isSelected = false
            selectDone.isSelected = true
            showDone(false)
            TrackUtil(activity).event("イベント一覧", "開催終了", "タップ")
        }
    }

    /**
     * Each load here passes refresh=true, so the selected tab is fetched even if its adapter
     * already has items.
     */
    override fun onFirstShow() {
        loadSummaries()
    }

    override fun onResume() {
        super.onResume()
        // The callback captures one timestamp so every registered row in a sweep shows the same
        // moment, and it skips the sweep entirely while the activity is gone or finishing.
        countDownTimer = IntervalTimer(2000) timer@ {
            val now = System.currentTimeMillis()
            val activity = this.activity
            if (activity == null || activity.isFinishing) return@timer
            // Same lock that ViewHolder.update takes when adding to the list, so a sweep never
            // iterates while a holder is being added.
            synchronized(countDowns) {
                countDowns.forEach { it.updateCountDown(now) }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Disposing under the list lock means this waits for any sweep already holding the lock
        // before dropping the timer.
        synchronized(countDowns) {
            countDownTimer?.dispose()
            countDownTimer = null
        }
    }

    private fun loadSummaries() {
        if (selectDoing.isSelected) {
            showDoing(true)
        } else {
            showDone(true)
        }
    }

    /**
     * Example: tapping the first tab when it already holds items just stops the spinner; with no
     * items, or with refresh=true, the spinner starts and the fetched list replaces the adapter's
     * contents on success. Failures are reported with the ApiTask.Failed.Toast mode.
     */
    private fun showDoing(refresh: Boolean) {
        doingEventLayout.visibility = View.VISIBLE
        doneEventLayout.visibility = View.GONE
        if (!refresh && !doingAdapter.items.isEmpty()) {
            doingRefreshLayout.isRefreshing = false
        } else {
            doingRefreshLayout.isRefreshing = true
            ApiTask2<List<EventSummary>>(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).eventsList(false)
            }.onSuccess { doingAdapter.reset(it) }.with(doingRefreshLayout).execute()
        }
    }

    /**
     * Mirror of showDoing for the second tab, fetching with eventsList(true) into doneAdapter.
     */
    private fun showDone(refresh: Boolean) {
        doingEventLayout.visibility = View.GONE
        doneEventLayout.visibility = View.VISIBLE
        if (!refresh && !doneAdapter.items.isEmpty()) {
            doneRefreshLayout.isRefreshing = false
        } else {
            doneRefreshLayout.isRefreshing = true
            ApiTask2<List<EventSummary>>(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).eventsList(true)
            }.onSuccess { doneAdapter.reset(it) }.with(doneRefreshLayout).execute()
        }
    }

    /**
     * Holds its rows in items; reset, getCount, getItem and getView lock on the adapter instance
     * so a reset cannot change the list in the middle of a count or bind.
     */
    inner private class EventAdapter() : BaseAdapter() {

        val items = java.util.ArrayList<EventSummary>()

        /**
         * Replaces the whole contents rather than merging, then notifies the list; an empty input
         * leaves zero rows and brings up the empty view.
         */
        @Synchronized fun reset(summaries: List<EventSummary>) { items.clear(); items.addAll(summaries); notifyDataSetChanged() }

        @Synchronized override fun getCount(): Int = items.count()

        @Synchronized override fun getItem(position: Int): Any = items[position]

        /**
         * Ids are just positions, so they are not stable across a reset.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * A recycled row keeps its ViewHolder in the view tag, so a holder is only built for newly
         * inflated rows. When the fragment has no activity the inflation yields null and null is
         * returned.
         */
        @Synchronized override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView
            if (view == null) {
                view = activity?.layoutInflater?.inflate(R.layout.item_event_summary, parent, false)
                view?.tag = ViewHolder(view!!)
            }
            view?.run {
                val holder = tag as ViewHolder
                val summary = items[position]
                holder.update(summary)
                // The click listener is set again on every bind so it captures the summary now
                // shown; a recycled row never opens the event it showed before.
                setOnClickListener {
                    // The tracking call runs before the type check, so it fires even when an empty
                    // detailUrl leaves the tap with no further effect.
                    TrackUtil(activity).event("イベント一覧", "イベント詳細", "画面遷移", summary.posterLabelId)
                    // Ranking, Present and Audition open EventActivity with posterLabelId; any
                    // other type opens detailUrl with ACTION_VIEW, and only when that URL is
                    // non-empty.
                    when (summary.type) {
                        EventSummary.Type.Ranking, EventSummary.Type.Present, EventSummary.Type.Audition -> {
                            val id = summary.posterLabelId
                            EventActivity.start(activity, id)
                        }
                        else -> if (summary.detailUrl.isNotEmpty()) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(summary.detailUrl))
                            startActivity(intent)
                        }
                    }
                }
            }
            return view
        }
    }

    /**
     * One per row view. It keeps the last bound event so the timer can redraw the remaining time
     * through updateCountDown without going back to the adapter.
     */
    inner private class ViewHolder(view: View) {

        // Views
        private val coverImage by bind<FixedRatioImageView>(view, R.id.cover_image)
        private val hasFavorite by bind<TextView>(view, R.id.has_favorite)
        private val countDown = CountDownText(view)
        private val descriptionText by bind<TextView>(view, R.id.target_description_text)
        private val iconLayouts = IconLayouts(view)

        /**
         * Null until the first update; until then updateCountDown draws nothing.
         */
        private var event: EventSummary? = null


        fun update(event: EventSummary) {
            this.event = event
            // Sets the cover's height-to-width ratio from the summary's size before the image
            // arrives, so the row is laid out at its final size.
            coverImage.resetHeightRatio(event.imageHeight, event.imageWidth)
            loadImage(coverImage, event.imageUrl)

            hasFavorite.visibility = if (event.hasFavorite) View.VISIBLE else View.GONE
            // This when has no else branch, so the seven statuses listed must cover every Status
            // value for it to compile; the first three get one label, the other four the second.
            hasFavorite.text = when (event.status) {
                EventSummary.Status.Announce, EventSummary.Status.Doing, EventSummary.Status.Final -> {
                    getString(R.string.has_favorite)
                }
                EventSummary.Status.Tabulation, EventSummary.Status.Result, EventSummary.Status.Done, EventSummary.Status.Report -> {
                    getString(R.string.has_favorite2)
                }
            }

            countDown.update(event.status, event.startTime, event.endTime)

            // Only Ranking and Present show the target description; Audition and other types hide
            // it.
            when (event.type) {
                EventSummary.Type.Ranking, EventSummary.Type.Present -> {
                    descriptionText.visibility = View.VISIBLE
                    descriptionText.text = getString(R.string.target_prefix, event.targetDescription)
                }
                else -> {
                    descriptionText.visibility = View.GONE
                }
            }

            iconLayouts.update(event)

            // Adds this holder for the timer sweep and draws the remaining time at once, both
            // under the list lock shared with the timer.
            synchronized(countDowns) {
                countDowns.add(this)
                updateCountDown()
            }
        }

        /**
         * The timer passes its shared timestamp; a direct call uses the current time.
         */
        fun updateCountDown(now: Long = System.currentTimeMillis()) {
            event?.let { countDown.update(it.status, it.startTime, it.endTime, now) }
        }

        /**
         * Returns without touching the view unless the fragment is added and its activity is
         * alive, so Glide is only given an attached fragment. An empty URL shows the not-found
         * drawable directly; otherwise the placeholder shows while loading and the not-found
         * drawable on error or a null model, with no transition animation.
         */
        private fun loadImage(imageView: ImageView, url: String) {
            if (!this@EventPageFragment.isAdded) return
            val activity = this@EventPageFragment.activity
            if (activity == null || activity.isFinishing) return

            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()

                Glide.with(this@EventPageFragment).asBitmap()
                        .load(url)
                        .apply(options)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }

        /**
         * Same guards and empty-URL handling as loadImage, but with circle drawables and a circle
         * crop; used for the supporter icon.
         */
        private fun loadCircleImage(imageView: ImageView, url: String) {
            if (!this@EventPageFragment.isAdded) return
            val activity = this@EventPageFragment.activity
            if (activity == null || activity.isFinishing) return

            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading_circle)
                        .error(R.drawable.lib_card_notfound_circle)
                        .fallback(R.drawable.lib_card_notfound_circle)
                        .dontAnimate()
                        .fitCenter()
                        .circleCrop()

                Glide.with(this@EventPageFragment).asBitmap()
                        .load(url)
                        .apply(options)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound_circle)
            }
        }

        /**
         * Wraps three text views, of which update shows at most one.
         */
        inner private class CountDownText(view: View) {

            // Views
            private val pink by bind<TextView>(view, R.id.count_down_text_pink)
            private val black by bind<TextView>(view, R.id.count_down_text_black)
            private val gray by bind<TextView>(view, R.id.count_down_text_gray)


            /**
             * Hides all three, then shows one per status. Announce counts down to start, Doing and
             * Final count down to end, and the other statuses show fixed texts without a time.
             */
            fun update(status: EventSummary.Status, start: Long, end: Long, now: Long = System.currentTimeMillis()) {

                pink.visibility = View.GONE
                black.visibility = View.GONE
                gray.visibility = View.GONE

                when (status) {
                    EventSummary.Status.Announce -> {
                        setText(black, getString(R.string.event_status_announce, termText(start - now)))
                    }
                    EventSummary.Status.Tabulation -> {
                        setText(black, getString(R.string.event_status_tabulation))
                    }
                    EventSummary.Status.Report -> {
                        setText(black, getString(R.string.event_status_report))
                    }
                    EventSummary.Status.Doing, EventSummary.Status.Final -> {
                        setText(pink, getString(R.string.event_status_doing, termText(end - now)))
                    }
                    EventSummary.Status.Result -> {
                        setText(pink, getString(R.string.event_status_result))
                    }
                    EventSummary.Status.Done -> {
                        setText(gray, getString(R.string.event_status_done))
                    }
                }

            }

            private fun setText(view: TextView, text: String) {
                view.visibility = View.VISIBLE
                view.text = text
            }

            /**
             * Integer division truncates each step. Example: 90,061,000 ms gives 90061 s, 1501
             * min, 25 h, 1 day, so the day format with 1; 5,400,000 ms gives 90 min and 1 h, so
             * the hour-minute format with 1 and 30; 59,999 ms gives 0 min. A zero or negative term
             * shows 0 minutes.
             */
            private fun termText(term: Long): String {
                return when {
                    term <= 0 -> getString(R.string.event_format_m, 0)
                    else -> {
                        val seconds = term / 1000L
                        val minutes = seconds / 60L
                        val hours = minutes / 60L
                        val days = hours / 24L
                        when {
                            days > 0 -> {
                                getString(R.string.event_format_d, days)
                            }
                            hours > 0 -> {
                                // Days are 0 in this branch, so hours is below 24 and the modulo
                                // leaves it unchanged.
                                getString(R.string.event_format_hm, (hours % 60L).toInt(), (minutes % 60L).toInt())
                            }
                            else -> {
                                getString(R.string.event_format_m, (minutes % 60L).toInt())
                            }
                        }
                    }
                }
            }
        }

        /**
         * Wraps the three type-specific icon rows and the none layout; update starts by hiding all
         * four, then makes at most one visible.
         */
        inner private class IconLayouts(view: View) {

            // Layouts
            private val ranking = RankingIconLayout(view)
            private val present = PresentIconLayout(view)
            private val audition = AuditionIconLayout(view)

            // Views
            private val noneLayout by bind<View>(view, R.id.none_icon_layout)

            fun update(item: EventSummary) {
                // init
                ranking.layout.visibility = View.GONE
                present.layout.visibility = View.GONE
                audition.layout.visibility = View.GONE

                // none view
                noneLayout.visibility = View.GONE

                // An empty poster list shows the none layout regardless of type; other types that
                // have posters also fall back to it.
                if (item.posterList.isEmpty()) {
                    noneLayout.visibility = View.VISIBLE
                } else {
                    when (item.type) {
                        EventSummary.Type.Ranking -> {
                            // For Announce a target count of 0 makes every ranking icon hide both
                            // the trophy and the rank text.
                            val targetCount = if (item.status == EventSummary.Status.Announce) 0 else item.targetCount
                            ranking.update(item.posterList, targetCount)
                        }
                        EventSummary.Type.Present -> {
                            present.update(item.posterList)
                        }
                        EventSummary.Type.Audition -> {
                            audition.update(item.posterList)
                        }
                        else -> {
                            noneLayout.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        /**
         * Four icon slots; posters beyond the fourth are not shown.
         */
        inner private class RankingIconLayout(view: View) {

            // Layout
            val layout by bind<LinearLayout>(view, R.id.ranking_icon_layout)

            // Views
            private val icon0 by bind<FrameLayout>(view, R.id.ranking_icon_layout_0)
            private val icon1 by bind<FrameLayout>(view, R.id.ranking_icon_layout_1)
            private val icon2 by bind<FrameLayout>(view, R.id.ranking_icon_layout_2)
            private val icon3 by bind<FrameLayout>(view, R.id.ranking_icon_layout_3)

            /**
             * Lazy so the array is built from the bound views only on first use.
             */
            private val icons by lazy { arrayOf(icon0, icon1, icon2, icon3) }


            /**
             * Unused slots become INVISIBLE, not GONE, so the filled slots keep their positions. A
             * slot's IconViewHolder is built once and cached in its tag.
             */
            fun update(list: List<EventSummary.Poster>, targetCount: Int) {
                this.layout.visibility = View.VISIBLE
                icons.forEachIndexed { i, layout ->
                    if (i < list.count()) {
                        layout.visibility = View.VISIBLE
                        if (layout.tag == null) layout.tag = IconViewHolder(layout)
                        val holder = layout.tag as IconViewHolder
                        holder.update(list[i], targetCount)
                    } else {
                        layout.visibility = View.INVISIBLE
                    }
                }
            }

            inner private class IconViewHolder(layout: View) {

                // Views
                private val coverImage by bind<ImageView>(layout, R.id.cover_image)
                private val prizeFrame by bind<View>(layout, R.id.prize_frame)
                private val favoriteIcon by bind<View>(layout, R.id.favorite_icon)
                private val trophyIcon by bind<ImageView>(layout, R.id.trophy_icon)
                private val rankingText by bind<TextView>(layout, R.id.ranking_text)
                private val nameText by bind<TextView>(layout, R.id.name_text)


                /**
                 * Example with targetCount 3: rank 2 shows the prize frame and trophy 2, rank 5
                 * shows the rank number, and rank 0 also shows the number because it fails the
                 * lower bound. With targetCount 0, no rank mark is shown at all.
                 */
                fun update(poster: EventSummary.Poster, targetCount: Int) {

                    this@ViewHolder.loadImage(coverImage, poster.imageUrl)

                    if (1 <= poster.rank && poster.rank <= targetCount) {
                        prizeFrame.visibility = View.VISIBLE
                        trophyIcon.visibility = View.VISIBLE
                        rankingText.visibility = View.GONE
                        trophyIcon.setImageResource(trophyOf(poster.rank))
                    } else if (targetCount > 0) {
                        prizeFrame.visibility = View.GONE
                        trophyIcon.visibility = View.GONE
                        rankingText.visibility = View.VISIBLE
                        rankingText.text = getString(R.string.digit_3, poster.rank)
                    } else {
                        prizeFrame.visibility = View.GONE
                        trophyIcon.visibility = View.GONE
                        rankingText.visibility = View.GONE
                    }

                    if (poster.isFavorite) {
                        favoriteIcon.visibility = View.VISIBLE
                    } else {
                        favoriteIcon.visibility = View.GONE
                    }

                    nameText.text = poster.name
                }

                /**
                 * Ranks 1 through 19 each have their own drawable; every other rank, including any
                 * above 19, uses the twentieth.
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

        /**
         * Five slots laid out like the ranking row, with a supporter frame and favorite mark
         * instead of rank marks.
         */
        inner private class PresentIconLayout(view: View) {

            // Layout
            val layout by bind<LinearLayout>(view, R.id.present_icon_layout)

            // Views
            private val icon0 by bind<FrameLayout>(view, R.id.present_icon_layout_0)
            private val icon1 by bind<FrameLayout>(view, R.id.present_icon_layout_1)
            private val icon2 by bind<FrameLayout>(view, R.id.present_icon_layout_2)
            private val icon3 by bind<FrameLayout>(view, R.id.present_icon_layout_3)
            private val icon4 by bind<FrameLayout>(view, R.id.present_icon_layout_4)

            private val icons by lazy { arrayOf(icon0, icon1, icon2, icon3, icon4) }


            fun update(list: List<EventSummary.Poster>) {
                this.layout.visibility = View.VISIBLE
                icons.forEachIndexed { i, layout ->
                    if (i < list.count()) {
                        layout.visibility = View.VISIBLE
                        if (layout.tag == null) layout.tag = IconViewHolder(layout)
                        val holder = layout.tag as IconViewHolder
                        holder.update(list[i])
                    } else {
                        layout.visibility = View.INVISIBLE
                    }
                }
            }

            inner private class IconViewHolder(layout: View) {

                // Views
                private val coverImage by bind<ImageView>(layout, R.id.cover_image)
                private val favoriteIcon by bind<View>(layout, R.id.favorite_icon)
                private val supporterFrame by bind<View>(layout, R.id.supporter_frame)
                private val supporterIcon by bind<ImageView>(layout, R.id.supporter_icon)


                fun update(poster: EventSummary.Poster) {

                    this@ViewHolder.loadImage(coverImage, poster.imageUrl)

                    if (poster.isFavorite) {
                        favoriteIcon.visibility = View.VISIBLE
                    } else {
                        favoriteIcon.visibility = View.GONE
                    }

                    // Only the first supporter is drawn. INVISIBLE keeps the frame's space, so
                    // icons with and without supporters line up.
                    if (poster.supporters.isNotEmpty()) {
                        supporterFrame.visibility = View.VISIBLE
                        this@ViewHolder.loadCircleImage(supporterIcon, poster.supporters[0].imageUrl)
                    } else {
                        supporterFrame.visibility = View.INVISIBLE
                    }
                }
            }
        }

        /**
         * Five slots that show only the cover and the favorite mark.
         */
        inner private class AuditionIconLayout(view: View) {

            // Layout
            val layout by bind<LinearLayout>(view, R.id.audition_icon_layout)

            // Views
            private val icon0 by bind<FrameLayout>(view, R.id.audition_icon_layout_0)
            private val icon1 by bind<FrameLayout>(view, R.id.audition_icon_layout_1)
            private val icon2 by bind<FrameLayout>(view, R.id.audition_icon_layout_2)
            private val icon3 by bind<FrameLayout>(view, R.id.audition_icon_layout_3)
            private val icon4 by bind<FrameLayout>(view, R.id.audition_icon_layout_4)

            private val icons by lazy { arrayOf(icon0, icon1, icon2, icon3, icon4) }


            fun update(list: List<EventSummary.Poster>) {
                this.layout.visibility = View.VISIBLE
                icons.forEachIndexed { i, layout ->
                    if (i < list.count()) {
                        layout.visibility = View.VISIBLE
                        if (layout.tag == null) layout.tag = IconViewHolder(layout)
                        val holder = layout.tag as IconViewHolder
                        holder.update(list[i])
                    } else {
                        layout.visibility = View.INVISIBLE
                    }
                }
            }

            inner private class IconViewHolder(layout: View) {

                // Views
                private val coverImage by bind<ImageView>(layout, R.id.cover_image)
                private val favoriteIcon by bind<View>(layout, R.id.favorite_icon)


                fun update(poster: EventSummary.Poster) {

                    this@ViewHolder.loadImage(coverImage, poster.imageUrl)

                    if (poster.isFavorite) {
                        favoriteIcon.visibility = View.VISIBLE
                    } else {
                        favoriteIcon.visibility = View.GONE
                    }
                }
            }
        }

    }
}
