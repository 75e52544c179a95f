/*
 * Builds the app's home screen: it first shows the home data cached in the default shared
 * preferences, then asks the backend for fresh data on first show or pull-to-refresh, renders it
 * and writes it back to the cache. render hands each part of HomeInfo to a helper inner class
 * (header, banners, events, trends, four poster grids, cheerplace events, articles); each helper
 * is created lazily on its first use and hides its section when its list is empty. Views must
 * exist before render runs, because the view lookups are lazy and keep whatever they found first.
 * Claiming the bonus calls the backend, raises the local point count and marks the bonus as
 * received in the preferences.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.Locale

import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.article.ArticleActivity
import jp.pelvira.cheerz.article.ArticleListActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.messagebox.MessageBoxActivity
import jp.pelvira.cheerz.models.HomeInfo
import jp.pelvira.cheerz.models.HomeInfo.Article
import jp.pelvira.cheerz.models.HomeInfo.CheerplaceEvent
import jp.pelvira.cheerz.models.HomeInfo.Event
import jp.pelvira.cheerz.models.HomeInfo.HomeBanner
import jp.pelvira.cheerz.models.HomeInfo.Poster
import jp.pelvira.cheerz.models.HomeInfo.TrendItem
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * Home tab of the main screen; subclasses may override reload to change how fresh data is fetched.
 */
open class HomePageFragment : MainPageFragment() {
    /**
     * Each lookup runs once, on first access, and Kotlin's lazy keeps that result; reading one
     * before onCreateView has returned a view caches null for good.
     */
    private val refreshLayout by lazy { view?.findViewById<SwipeRefreshLayout?>(R.id.refresh_layout) }
    private val coverImage by lazy { view?.findViewById<AutoRatioImageView?>(R.id.cover_image) }
    private val headerViews by lazy { HeaderViews(this) }
    private val bannerPanel by lazy { view?.findViewById<LinearLayout?>(R.id.home_banner_panel) }
    private val bannerPager by lazy { view?.findViewById<ViewPager?>(R.id.home_banner_pager) }
    private val bannerTab by lazy { view?.findViewById<TabLayout?>(R.id.home_banner_indicator) }
    /**
     * Counter of banner adapters created so far; each new HomeBannerPagerAdapter takes the next
     * value and folds it into its item ids.
     */
    private var bannerGeneration = 0L
    private val eventViews by lazy { EventViews(this) }
    private val trendViews by lazy { TrendViews(this) }
    private val voiceViews by lazy { VoiceViews(this) }
    private val continuousViews by lazy { ContinuousViews(this) }
    private val newbieViews by lazy { NewbieViews(this) }
    private val supporterActiveViews by lazy { SupporterActiveViews(this) }
    private val cheerplaceEventViews by lazy { CheerplaceEventViews(this) }
    private val articleViews by lazy { ArticleViews(this) }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home_page, container, false)
    }

    /**
     * Renders the cached HomeInfo before any network call, so the screen has content while the
     * first reload is running.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("HomePageFragment", "onActivityCreated")
        refreshLayout?.setOnRefreshListener { reload() }
        with (PreferenceManager.getDefaultSharedPreferences(context)) {
            render(HomeInfo.loadFrom(this))
        }
    }

    /**
     * Turns on the refresh spinner by hand, because it is not a user swipe, then fetches fresh
     * data.
     */
    override fun onFirstShow() {
        refreshLayout?.let { it.isRefreshing = true}
        reload()
    }

    /**
     * Requests the top index from the backend; on success it renders first and then stores the
     * result, so the next onActivityCreated starts from this data. Failures are reported as a
     * toast, and the refresh layout is handed to the task.
     */
    protected open fun reload() {
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).topIndex() })
                .onSuccess({
                    render(it)
                    with(PreferenceManager.getDefaultSharedPreferences(context)) {
                        it.store(this)
                    }
                })
                .with(refreshLayout)
                .execute()
    }

    /**
     * Pushes one HomeInfo into every section; it runs both for cached and for fresh data, so each
     * helper must cope with being updated repeatedly.
     */
    protected fun render(info: HomeInfo) {
        headerViews.update(info.messageCount, info.bonus)
        coverImage?.let{ loadUrl(it, info.coverImageUrl) }

        val banners = info.homeBanners
        // A null or empty banner list hides the whole banner area, and the pager keeps whatever
        // adapter it had.
        if (banners == null || banners.size == 0) {
            bannerPanel?.visibility = View.GONE
        } else {
            bannerPanel?.visibility = View.VISIBLE
            // A new adapter is built on every render, which moves bannerGeneration on so its pages
            // get new item ids.
            val adapter = HomeBannerPagerAdapter(banners, childFragmentManager)
            bannerPager?.adapter = adapter
            bannerTab?.setupWithViewPager(bannerPager)
        }

        eventViews.update(info.events)
        trendViews.update(info.trendItems)
        voiceViews.update(info.postersHasVoice)
        continuousViews.update(info.postersContinuous)
        newbieViews.update(info.postersNewbie)
        supporterActiveViews.update(info.postersSupporterActive)
        cheerplaceEventViews.update(info.cheerplaceEvents)
        articleViews.update(info.dailyArticles)
    }

    /**
     * Loads an image through Glide, tied to this fragment's lifecycle: the loading card shows
     * while fetching, and the not-found card shows when loading fails or the url is null.
     */
    private fun loadUrl(view: ImageView, url: String?) {
        val options = RequestOptions().placeholder(R.drawable.lib_card_loading)
                .error(R.drawable.lib_card_notfound)
                .fallback(R.drawable.lib_card_notfound)
                .dontAnimate()
                .fitCenter()
        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(view)
    }

    /**
     * Binds the header block: bonus counts, the message count, the bonus button and the message
     * box button.
     */
    private inner class HeaderViews(fragment: Fragment) {
        private val postedBonusText: TextView by Views.bind(fragment, R.id.posted_bonus_text)
        private val zappingBonusText: TextView by Views.bind(fragment, R.id.zapping_bonus_text)
        private val zappingCountText: TextView by Views.bind(fragment, R.id.zapping_count_text)
        private val messageCountText: TextView by Views.bind(fragment, R.id.message_count_text)
        private val noMessageText: View by Views.bind(fragment, R.id.no_message_text)
        val bonusButton: TextView by Views.bind(fragment, R.id.bonus_receive_button)
        private val messageButton: View by Views.bind(fragment, R.id.check_message_button)

        /**
         * Fills the bonus and message texts and sets the bonus button to one of three states,
         * checked in order: already received, claimable, or hidden.
         */
        fun update(messageCount: Int, bonus: HomeInfo.Bonus) {
            postedBonusText.text = getString(R.string.posted_bonus, bonus.favorite.posters,
                    bonus.favorite.points)
            zappingBonusText.text = getString(R.string.zapping_bonus, bonus.zapping.posters,
                    bonus.zapping.points)
            zappingCountText.text = getString(R.string.zapping_count, bonus.zapping.postersToday)
            messageCountText.text = getString(R.string.message_received, messageCount)

            // Received wins over points: a received bonus shows the received label with no click
            // action, whatever totalPoints holds.
            if (bonus.isReceived) {
                bonusButton.visibility = View.VISIBLE
                bonusButton.text = getString(R.string.received_points)
                bonusButton.setOnClickListener(null)
            } else if (bonus.totalPoints > 0) {
                bonusButton.visibility = View.VISIBLE
                bonusButton.text = getString(R.string.receive_points, bonus.totalPoints)
                bonusButton.setOnClickListener { receiveBonus() }
            } else {
                bonusButton.visibility = View.GONE
            }

            // Zero or a negative count shows the no-message text instead of the count.
            if (messageCount > 0) {
                messageCountText.visibility = View.VISIBLE
                noMessageText.visibility = View.GONE
            } else {
                messageCountText.visibility = View.GONE
                noMessageText.visibility = View.VISIBLE
            }

            // Set again on every update; the new listener replaces the old one, so repeated
            // renders do not stack actions.
            messageButton.setOnClickListener {
                activity?.let {
                    MessageBoxActivity.start(it)
                    TrackUtil(it).event("トップ", "メッセージボックスへをタップした", "メッセージ確認", "画面遷移")
                }
            }
        }

        /**
         * Claims the bonus through the backend while a loading indicator is shown. A positive
         * result is applied locally, and a result of 0 or less changes nothing.
         */
        internal fun receiveBonus() {
            ApiTask2(this@HomePageFragment, ApiTask.Failed.Toast,
                    { Backend.sharedInstance(it).usersReceiveBonusPoint() })
                    .onSuccess {
                        if (it > 0) {
                            Toast.makeText(context, getString(R.string.got_point, it), Toast.LENGTH_SHORT)
                                    .show()
                            // Adds the points to the shared user state and saves the received
                            // flag, so the client's point total and the cached home state both
                            // count the claim without another fetch.
                            Backend.sharedInstance(context).user.state.incPoint(it)
                            with(PreferenceManager.getDefaultSharedPreferences(context)) {
                                HomeInfo.setReceivedFlag(this)
                            }
                            // Switches the button to its received state right away, matching what
                            // update shows once bonus.isReceived is true.
                            bonusButton.text = getString(R.string.received_points)
                            bonusButton.setOnClickListener(null)
                            TrackUtil(this@HomePageFragment).event("トップ", "受け取り", "タップ", "", it.toLong())
                        }
                    }
                    .withLoading()
                    .execute()
        }
    }

    /**
     * Supplies one HomeBannerFragment per banner and wires its arrow buttons to move the tab
     * indicator.
     */
    private inner class HomeBannerPagerAdapter(
            private val homeBanners: List<HomeBanner>,
            fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
        /**
         * The prefix increment first moves the fragment's counter on and then stores the new
         * value, so each adapter gets its own generation.
         */
        private val generation = ++bannerGeneration

        /**
         * Puts the generation in the upper 32 bits and the position in the lower bits. For
         * example, generation 2 and position 1 give 2 × 2^32 + 1 = 8589934593.
         * FragmentPagerAdapter names page fragments by item id, so a new generation gets new
         * fragments instead of reusing pages from an older banner list.
         */
        override fun getItemId(position: Int): Long = (generation shl 32) + position

        override fun getCount(): Int {
            return homeBanners.size
        }

        override fun getItem(position: Int): Fragment {
            return if(homeBanners.size == 0) {
                HomeBannerFragment.newInstance(HomeBanner(), 0, 0)
            } else {
                val fragment = HomeBannerFragment.newInstance(homeBanners[position], position,
                        homeBanners.size)
                fragment.onClickListenerBanner = HomeBannerFragment.OnClickListenerBannerStandard(fragment)
                // The left arrow selects the previous tab only when one exists; at position 0 the
                // tap does nothing.
                fragment.onClickListenerLeftButton = View.OnClickListener {
                    if (bannerTab?.selectedTabPosition ?: 0 > 0)
                        bannerTab?.getTabAt(bannerTab?.selectedTabPosition?.dec() ?: 0)?.select()
                }
                // The right arrow selects the next tab only below the last index; with 3 tabs, a
                // tap at position 2 does nothing.
                fragment.onClickListenerRightButton = View.OnClickListener {
                    if (bannerTab?.selectedTabPosition ?: 0 < (bannerTab?.tabCount?.dec() ?: 0))
                        bannerTab?.getTabAt(bannerTab?.selectedTabPosition?.inc() ?: 0)?.select()
                }
                // Each page created here adds its own listener to the shared tab layout, so every
                // selection updates the arrows of each page that registered one.
                bannerTab?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    // Hides the left arrow on the first tab and the right arrow on the last. For
                    // example, with 3 tabs, selecting position 2 shows the left arrow and hides
                    // the right. With a single tab, position 0 is also count - 1, so both arrows
                    // are hidden.
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        val position = tab.position
                        val count = bannerTab?.tabCount ?: 0
                        if (position == 0) {
                            fragment.leftButtonVisible(false)
                        } else {
                            fragment.leftButtonVisible(true)
                        }
                        if (position == count - 1) {
                            fragment.rightButtonVisible(false)
                        } else {
                            fragment.rightButtonVisible(true)
                        }
                    }
                })
                fragment
            }
        }
    }

    /**
     * Shows up to three events in fixed slots plus a button that switches to the event page.
     */
    private inner class EventViews(fragment: Fragment) {
        private val rootPanel: View by Views.bind(fragment, R.id.event_panel)
        private val eventButton: View by Views.bind(fragment, R.id.event_button)
        private val eventPanels = arrayOf(
                EventPanel(fragment, R.id.event_0),
                EventPanel(fragment, R.id.event_1),
                EventPanel(fragment, R.id.event_2)
        )

        /**
         * Built lazily because getString needs the fragment to be attached, and it is then reused
         * by every dateOf call.
         */
        private val formatter by lazy {
            SimpleDateFormat(getString(R.string.date_format_md), Locale.getDefault())
        }

        /**
         * Converts epoch millis to a Calendar through CalendarUtil and formats it with the
         * month-day pattern.
         */
        private fun dateOf(format: SimpleDateFormat, t: Long): String {
            return format.format(CalendarUtil.sharedInstance().getCalendar(t).time)
        }

        fun update(events: List<Event>) {
            if (events.isEmpty()) {
                rootPanel.visibility = View.GONE
            } else {
                rootPanel.visibility = View.VISIBLE
            }

            eventButton.setOnClickListener {
                (activity as? MainActivity)?.moveToEventPage()
                TrackUtil(this@HomePageFragment)
                        .event("トップ", "イベント", "画面遷移")
            }

            // The fold is used only as an index counter: slot i gets events[i] or null. Events
            // beyond the third are not shown, and unused slots are hidden.
            eventPanels.fold(0) { idx, panel ->
                if (idx < events.size) {
                    panel.update(events[idx])
                } else {
                    panel.update(null)
                }
                idx + 1
            }
        }

        private inner class EventPanel(fragment: Fragment, resId: Int) {
            private val panel: View by Views.bind(fragment, resId)

            /**
             * An empty slot is GONE, so it takes no space; a filled slot shows the name, the
             * start–end dates and the participant names joined by the localized comma.
             */
            fun update(event: Event?) {
                if (event == null) {
                    panel.visibility = View.GONE
                } else {
                    panel.visibility = View.VISIBLE
                    val titleText = panel.findViewById<TextView>(R.id.title_text)
                    val termsText = panel.findViewById<TextView>(R.id.terms_text)
                    val participantText = panel.findViewById<TextView>(R.id.participant_text)
                    titleText.text = event.name
                    termsText.text = getString(R.string.terms,
                            dateOf(formatter, event.startTime), dateOf(formatter, event.endTime))
                    participantText.text = event.joinedNames(getString(R.string.comma))
                    // Opens the event by its poster label id and logs the same id with the
                    // tracking event.
                    panel.setOnClickListener {
                        EventActivity.start(activity, event.posterLabelId)
                        TrackUtil(this@HomePageFragment)
                                .event("トップ", "イベント", "画面遷移", event.posterLabelId)
                    }
                }
            }
        }
    }

    /**
     * Lays out up to six trend items as two rows of three.
     */
    private inner class TrendViews(fragment: Fragment) {
        private val rootPanel: View by Views.bind(fragment, R.id.trend_panel)
        private val panels0: View by Views.bind(fragment, R.id.trend_0)
        private val panels1: View by Views.bind(fragment, R.id.trend_1)
        private val panels = arrayOf(
                TrendPanel(fragment, R.id.trend_0_0),
                TrendPanel(fragment, R.id.trend_0_1),
                TrendPanel(fragment, R.id.trend_0_2),
                TrendPanel(fragment, R.id.trend_1_0),
                TrendPanel(fragment, R.id.trend_1_1),
                TrendPanel(fragment, R.id.trend_1_2)
        )

        /**
         * The second row is shown only when there are more than three items. For example, 4 items
         * show both rows: slots 0–3 are filled and slots 4–5 are INVISIBLE, so they still take up
         * their space in the row.
         */
        fun update(items: List<TrendItem>) {
            if (items.isEmpty()) {
                rootPanel.visibility = View.GONE
                panels0.visibility = View.GONE
                panels1.visibility = View.GONE
            } else if (items.size <= 3) {
                rootPanel.visibility = View.VISIBLE
                panels0.visibility = View.VISIBLE
                panels1.visibility = View.GONE
            } else {
                rootPanel.visibility = View.VISIBLE
                panels0.visibility = View.VISIBLE
                panels1.visibility = View.VISIBLE
            }

            panels.fold(0) { idx, panel ->
                if (idx < items.size) {
                    panel.update(items[idx])
                } else {
                    panel.update(null)
                }
                idx + 1
            }
        }

        private inner class TrendPanel(fragment: Fragment, resId: Int) {
            private val panel: View by Views.bind(fragment, resId)

            /**
             * An empty slot is made INVISIBLE, keeping its place in the row, and loses its click
             * listener so no stale item can be opened.
             */
            fun update(item: TrendItem?) {
                if (item == null) {
                    panel.visibility = View.INVISIBLE
                    panel.setOnClickListener(null)
                } else {
                    panel.visibility = View.VISIBLE
                    val imageView = panel.findViewById<ImageView>(R.id.image_view)
                    loadUrl(imageView, item.imageUrl)
                    val nameText = panel.findViewById<TextView>(R.id.name_text)
                    nameText.text = item.posterName
                    panel.setOnClickListener {
                        activity?.let {
                            ArtistPageActivity.start(it, item.posterId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout logic shared by the four poster grids; implementers supply the root panel, two rows,
     * six slots and whether the per-poster icon is shown.
     */
    private interface PosterViews {
        val rootPanel: View
        val panels0: View
        val panels1: View
        val panels: Array<PosterPanel>
        val iconVisible: Boolean

        /**
         * Same row rule as TrendViews.update: empty hides everything, 1–3 posters show only the
         * first row, and 4 or more show both rows.
         */
        fun update(posters: List<Poster>) {
            if (posters.isEmpty()) {
                rootPanel.visibility = View.GONE
                panels0.visibility = View.GONE
                panels1.visibility = View.GONE
            } else if (posters.size <= 3) {
                rootPanel.visibility = View.VISIBLE
                panels0.visibility = View.VISIBLE
                panels1.visibility = View.GONE
            } else {
                rootPanel.visibility = View.VISIBLE
                panels0.visibility = View.VISIBLE
                panels1.visibility = View.VISIBLE
            }

            // Slot i gets posters[i] with the grid's icon setting; unused slots get null, and
            // posters after the sixth are dropped.
            panels.fold(0, { idx, panel ->
                if (idx < posters.size) {
                    panel.update(posters[idx], iconVisible)
                } else {
                    panel.update(null, false)
                }
                idx + 1
            })
        }
    }

    /**
     * The only grid that shows the per-poster icon.
     */
    private inner class VoiceViews(fragment: Fragment) : PosterViews {
        override val iconVisible = true
        override val rootPanel: View by Views.bind(fragment, R.id.voice_panel)
        override val panels0: View by Views.bind(fragment, R.id.voice_0)
        override val panels1: View by Views.bind(fragment, R.id.voice_1)
        override val panels = arrayOf(
                PosterPanel(fragment, R.id.voice_0_0),
                PosterPanel(fragment, R.id.voice_0_1),
                PosterPanel(fragment, R.id.voice_0_2),
                PosterPanel(fragment, R.id.voice_1_0),
                PosterPanel(fragment, R.id.voice_1_1),
                PosterPanel(fragment, R.id.voice_1_2)
        )
    }

    private inner class ContinuousViews(fragment: Fragment) : PosterViews {
        override val iconVisible = false
        override val rootPanel: View by Views.bind(fragment, R.id.continuous_panel)
        override val panels0: View by Views.bind(fragment, R.id.continuous_0)
        override val panels1: View by Views.bind(fragment, R.id.continuous_1)
        override val panels = arrayOf(
                PosterPanel(fragment, R.id.continuous_0_0),
                PosterPanel(fragment, R.id.continuous_0_1),
                PosterPanel(fragment, R.id.continuous_0_2),
                PosterPanel(fragment, R.id.continuous_1_0),
                PosterPanel(fragment, R.id.continuous_1_1),
                PosterPanel(fragment, R.id.continuous_1_2)
        )
    }

    private inner class NewbieViews(fragment: Fragment) : PosterViews {
        override val iconVisible = false
        override val rootPanel: View by Views.bind(fragment, R.id.newbie_panel)
        override val panels0: View by Views.bind(fragment, R.id.newbie_0)
        override val panels1: View by Views.bind(fragment, R.id.newbie_1)
        override val panels = arrayOf(
                PosterPanel(fragment, R.id.newbie_0_0),
                PosterPanel(fragment, R.id.newbie_0_1),
                PosterPanel(fragment, R.id.newbie_0_2),
                PosterPanel(fragment, R.id.newbie_1_0),
                PosterPanel(fragment, R.id.newbie_1_1),
                PosterPanel(fragment, R.id.newbie_1_2)
        )
    }

    private inner class SupporterActiveViews(fragment: Fragment) : PosterViews {
        override val iconVisible = false
        override val rootPanel: View by Views.bind(fragment, R.id.supporter_panel)
        override val panels0: View by Views.bind(fragment, R.id.supporter_0)
        override val panels1: View by Views.bind(fragment, R.id.supporter_1)
        override val panels = arrayOf(
                PosterPanel(fragment, R.id.supporter_0_0),
                PosterPanel(fragment, R.id.supporter_0_1),
                PosterPanel(fragment, R.id.supporter_0_2),
                PosterPanel(fragment, R.id.supporter_1_0),
                PosterPanel(fragment, R.id.supporter_1_1),
                PosterPanel(fragment, R.id.supporter_1_2)
        )
    }

    /**
     * One poster slot inside a grid; the grid decides whether its icon is shown.
     */
    private inner class PosterPanel(fragment: Fragment, resId: Int) {
        private val panel: View by Views.bind(fragment, resId)

        /**
         * A poster fills the image, name and icon visibility and makes a tap open that poster's
         * artist page; null only makes the slot INVISIBLE and leaves its earlier listener in
         * place.
         */
        fun update(poster: Poster?, iconVisible: Boolean) {
            poster?.let { poster ->
                panel.visibility = View.VISIBLE
                val imageView = panel.findViewById<ImageView>(R.id.image_view)
                val iconView = panel.findViewById<View>(R.id.icon_view)
                val nameText = panel.findViewById<TextView>(R.id.name_text)
                loadUrl(imageView, poster.imageUrl)
                nameText.text = poster.name
                iconView.visibility = if (iconVisible) View.VISIBLE else View.GONE
                panel.setOnClickListener {
                    activity?.let {
                        ArtistPageActivity.start(it, poster.posterId)
                        TrackUtil(it)
                                .event("トップ", "アーティスト", "画面遷移", "投稿者id")
                    }
                }
            } ?: run {
                panel.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Lists every cheerplace event as an inflated row, with no upper limit.
     */
    private inner class CheerplaceEventViews(fragment: Fragment) {
        private val panel: View by Views.bind(fragment, R.id.cheerplace_event_panel)
        private val container: LinearLayout by Views.bind(fragment, R.id.cheerplace_event_container)

        /**
         * An empty list only hides the panel and keeps the old rows; a non-empty list removes all
         * rows first, so repeated renders do not pile up duplicates.
         */
        fun update(cheerplaceEvents: List<CheerplaceEvent>) {
            if (cheerplaceEvents.isEmpty()) {
                panel.visibility = View.GONE
            } else {
                panel.visibility = View.VISIBLE
                container.removeAllViews()
                cheerplaceEvents.forEach {
                    with(layoutInflater.inflate(
                            R.layout.view_cheerplace_event, container, false)) {
                        val imageView = findViewById<ImageView>(R.id.image_view)
                        val titleView = findViewById<TextView>(R.id.text_title)
                        val genreView = findViewById<TextView>(R.id.text_genre)
                        val placeView = findViewById<TextView>(R.id.text_place)

                        loadUrl(imageView, it.imageUrl)
                        titleView.text = it.name
                        genreView.text = it.genreName
                        placeView.text = it.placeArea
                        // Hands the event page url to whatever app handles ACTION_VIEW for it.
                        setOnClickListener { _ ->
                            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.eventPageUrl)))
                        }
                        container.addView(this)
                    }
                }
            }
        }
    }

    /**
     * Lists the daily articles as inflated rows, with a rank icon each and a button to open the
     * full article list.
     */
    private inner class ArticleViews(fragment: Fragment) {
        private val panel: View by Views.bind(fragment, R.id.article_panel)
        private val container: LinearLayout by Views.bind(fragment, R.id.article_container)
        private val moreButton: View by Views.bind(fragment, R.id.more_article_button)

        fun update(articles: List<Article>) {
            if (articles.isEmpty()) {
                panel.visibility = View.GONE
            } else {
                panel.visibility = View.VISIBLE

                // Cleared before inflating, so each render shows exactly the current articles.
                container.removeAllViews()
                articles.forEach {
                    with(layoutInflater.inflate(
                            R.layout.view_home_article, container, false)) {
                        val imageView = findViewById<ImageView>(R.id.image_view)
                        val rankingView = findViewById<ImageView>(R.id.icon_view)
                        val textView = findViewById<TextView>(R.id.text_view)

                        loadUrl(imageView, it.imageUrl)
                        rankingView.setImageResource(rankingIcon(it.rank))
                        textView.text = it.title
                        // Opens the article by newsId and logs the same id with the tracking
                        // event.
                        setOnClickListener { _ ->
                            ArticleActivity.start(activity, it.newsId)
                                TrackUtil(this@HomePageFragment)
                                        .event("トップ", "コラム", "画面遷移", it.newsId)
                            }
                        container.addView(this)
                    }
                }
            }

            // Set even when the list is empty, while the panel holding it may be hidden.
            moreButton.setOnClickListener {
                activity?.let {
                    ArticleListActivity.start(it)
                    TrackUtil(it).event("トップ", "コラム", "画面遷移")
                }
            }
        }

        /**
         * Maps ranks 1–5 to their badge drawables; any other rank, such as 0 or 6, returns 0,
         * meaning no drawable resource.
         */
        @DrawableRes
        private fun rankingIcon(rank: Int): Int {
            return when (rank) {
                1 -> R.drawable.icon_ranking_14_14_1
                2 -> R.drawable.icon_ranking_14_14_2
                3 -> R.drawable.icon_ranking_14_14_3
                4 -> R.drawable.icon_ranking_14_14_4
                5 -> R.drawable.icon_ranking_14_14_5
                else -> 0
            }
        }
    }
}
