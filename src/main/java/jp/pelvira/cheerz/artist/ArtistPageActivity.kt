/*
 * Shows one artist's page: a header with cover, round icon, name, group chips, birthday mark and
 * replayable profile voice, above a ViewPager of feed, community and optional supporter tabs.
 * onCreate wires the buttons, then initPoster takes the artist from the shared Poster cache or
 * from the backend, builds the pager adapter and calls initView to fill the header; onNewIntent
 * repeats this when the activity is reused for another artist. The adapter reports page changes
 * back through pageSelected, which sets the tab buttons, records the screen and decides whether
 * the favorite tutorial overlay shows. A block-list request at start, or the block action in the
 * popup menu, can cover the whole page with the block overlay.
 */
package jp.pelvira.cheerz.artist

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wefika.flowlayout.FlowLayout

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.pages.ArtistPagerAdapter
import jp.pelvira.cheerz.broadcast.FavoriteReceiver
import jp.pelvira.cheerz.info.ReportArtistActivity
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.BlockPoster
import jp.pelvira.cheerz.models.ThanksMessage
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.TutorialUtil
import jp.pelvira.cheerz.utils.VoicePlayer

class ArtistPageActivity : AppCompatActivity() {

    /**
     * Each view is looked up on first access and cached afterwards, so none of them may be touched
     * before setContentView in onCreate.
     */
    private val backButton: View by lazy { findViewById<View>(R.id.back_button) }
    private val scrollHeader: View by lazy { findViewById<View>(R.id.scroll_header) }
    private val profileHeader: View by lazy { findViewById<View>(R.id.profile_header) }
    private val coverImage: ImageView by lazy { findViewById<ImageView>(R.id.cover_image) }
    private val iconImage: ImageView by lazy { findViewById<ImageView>(R.id.icon_image) }
    internal val voiceIcon: View by lazy { findViewById<View>(R.id.voice_icon) }
    private val nameText: TextView by lazy { findViewById<TextView>(R.id.aa_name_text) }
    private val unitLayout: FlowLayout by lazy { findViewById<FlowLayout>(R.id.unit_layout) }
    private val profileButton: View by lazy { findViewById<View>(R.id.profile_button) }
    private val birthdayIcon: View by lazy { findViewById<View>(R.id.birthday_icon) }
    internal val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.view_pager) }
    private val itemFeedButton: View by lazy { findViewById<View>(R.id.item_feed_button) }
    private val communityButton: View by lazy { findViewById<View>(R.id.community_button) }
    internal val supporterButton: View by lazy { findViewById<View>(R.id.supporter_button) }
    internal val overlay: View by lazy { findViewById<View>(R.id.overlay) }
    private val favoriteButton: View by lazy { findViewById<View>(R.id.favorite_button) }
    private val dummyVoiceButton: View by lazy { findViewById<View>(R.id.voice_button) }
    private val dummyTopButton: View by lazy { findViewById<View>(R.id.top_button) }
    private val artistUgcButton: ImageView by lazy { findViewById<ImageView>(R.id.artist_ugc) }
    private val blockOverlay: View by lazy { findViewById<View>(R.id.blockOverlay) }
    private val blockOverlayBack: View by lazy { findViewById<View>(R.id.block_overlay_back) }
    private val mainView: View by lazy { findViewById<View>(R.id.main) }

    /**
     * One player serves the voice icon for the activity's whole lifetime and plays on the music
     * stream.
     */
    internal val player: VoicePlayer by lazy { VoicePlayer(this, AudioManager.STREAM_MUSIC) }

    /**
     * Read once from whichever intent is current on first access; intents set later in onNewIntent
     * do not change it.
     */
    private val gotoSupport: Boolean by lazy { intent.getBooleanExtra(SUPPORTER_TAB, false) }
    /**
     * Computed on first access and then kept, so it holds twice the profile header's height as
     * measured at that moment.
     */
    private val doubleHeaderHeight: Int by lazy { profileHeader.height * 2 }

    /**
     * Null until the cache or the backend has supplied the artist.
     */
    var poster: Poster? = null
    /**
     * Stays 0 when the intent carries no POSTER_ID extra.
     */
    private var posterId : Long = 0

    private var originalTopMargin: Int? = null // nullのときに元マージンをセットする
    private var blockList: List<BlockPoster>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_page)

        LogUtil.i("ArtistPageActivity", "onCreate")

        backButton.setOnClickListener {
            onBackPressed()
        }

        // Tapping the overlay, or either dummy button placed over it, dismisses the tutorial and
        // stores it as done.
        overlay.setOnClickListener {
            hideTutorial()
        }
        favoriteButton.setOnClickListener {
            favorite()
        }
        dummyVoiceButton.setOnClickListener {
            hideTutorial()
        }
        dummyTopButton.setOnClickListener {
            hideTutorial()
        }
        // The dummy buttons start hidden but keep their click listeners.
        dummyVoiceButton.visibility = View.INVISIBLE
        dummyTopButton.visibility = View.INVISIBLE

        // Each tab button only moves the pager; the selected styling follows through the adapter's
        // page-change callback into pageSelected.
        itemFeedButton.setOnClickListener {
            viewPager.currentItem = ArtistPagerAdapter.pageToPosition(ArtistPagerAdapter.Pages.ItemFeed)
        }
        communityButton.setOnClickListener {
            viewPager.currentItem = ArtistPagerAdapter.pageToPosition(ArtistPagerAdapter.Pages.Community)
        }
        supporterButton.setOnClickListener {
            viewPager.currentItem = ArtistPagerAdapter.pageToPosition(ArtistPagerAdapter.Pages.Supporter)
        }

        // Runs before getBlock, so posterId is already set when the block list comes back and is
        // compared against it.
        initPoster(intent.getLongExtra(POSTER_ID, 0))

        artistUgcButton.setOnClickListener {view ->
            showPopup(view)
        }
        getBlock()
    }

    override fun onNewIntent(intent: Intent?) {
        LogUtil.d("onNewIntent")
        // Replacing the stored intent keeps later reads of it, such as in goToReport, on the new
        // artist id.
        setIntent(intent)
        intent?.apply {
            val id = getLongExtra(POSTER_ID, 0)
            // A repeat of the same artist leaves the page and its current tab untouched.
            if (posterId != id) {
                initPoster(id)
                // On a cache miss initPoster has just set poster to null, so this jump does not
                // happen here; the backend callback in initPoster does it instead.
                if (gotoSupport && poster?.subscription?.isNotEmpty() == true) {
                    pageSelected(ArtistPagerAdapter.Pages.Supporter)
                }
            }
        }

    }

    /**
     * Maps a scroll offset to a header shift of half the offset, clamped to
     * 0..doubleHeaderHeight/2. With a 200px profile header (doubleHeaderHeight = 400), offset 300
     * gives 150, offset 500 gives 200 and a negative offset gives 0. It returns the visible
     * profile height, e.g. 200 - 150 = 50, which never goes below 0.
     */
    fun scrollHeader(offset: Int): Int {
        val defaultMargin = 0
        val scrollOffset: Int // 1/xカバー画像を縮める

        if (offset < 0) scrollOffset = 0
        else if (offset < doubleHeaderHeight) scrollOffset = offset / 2
        else scrollOffset = doubleHeaderHeight / 2

        LogUtil.e("scrollOffset: ", scrollOffset)

        // Only margin-based layout params can be shifted; with any other kind the header stays put
        // while the returned height still shrinks.
        val lp = scrollHeader.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // Captured on the first call so every new margin is taken from the layout's own
                // margin, not from an already shifted one.
                if (originalTopMargin == null) originalTopMargin = lp.topMargin

                // Example: an original margin of 16 and a scroll offset of 150 give -134, pulling
                // the header up past its slot.
                val newMargin = (originalTopMargin?:defaultMargin) - scrollOffset
                lp.setMargins(lp.leftMargin, newMargin, lp.rightMargin, lp.bottomMargin)
                scrollHeader.layoutParams = lp
            }

        return profileHeader.height - scrollOffset
    }

    /**
     * Reflects the current measured height, which is 0 before the first layout pass.
     */
    val headerHeight: Int
        get() = scrollHeader.height

    /**
     * Pages other than the three tabs change nothing in the when below.
     */
    internal fun pageSelected(page: ArtistPagerAdapter.Pages) {
        when (page) {
            ArtistPagerAdapter.Pages.ItemFeed -> selectItemFeed()
            ArtistPagerAdapter.Pages.Community -> selectCommunity()
            ArtistPagerAdapter.Pages.Supporter -> selectSupporter()
            else -> {}
        }
        // The overlay is decided only for the feed page. Example: first favorite not done gives
        // VISIBLE; done, cocalero flag not done and poster.isFavorite false gives VISIBLE;
        // isFavorite true, or poster null, gives GONE.
        if (page == ArtistPagerAdapter.Pages.ItemFeed) {
            when(TutorialUtil.isAlreadyFavorite(this@ArtistPageActivity)) {
                false -> overlay.visibility = View.VISIBLE // first time
                else -> {
                    when(TutorialUtil.isAlreadyCocaleroArtist(this@ArtistPageActivity)
                        || poster?.isFavorite != false) {
                        false -> overlay.visibility = View.VISIBLE
                        else -> overlay.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * After each select method exactly one tab button is selected, and each records a screen view
     * under that tab's tracking name.
     */
    private fun selectItemFeed() {
        itemFeedButton.isSelected = true
        communityButton.isSelected = false
        supporterButton.isSelected = false
        TrackUtil(this).screen("アーティスト・フィード")
    }

    private fun selectCommunity() {
        itemFeedButton.isSelected = false
        communityButton.isSelected = true
        supporterButton.isSelected = false
        TrackUtil(this).screen("コミュニティ")
    }

    private fun selectSupporter() {
        itemFeedButton.isSelected = false
        communityButton.isSelected = false
        supporterButton.isSelected = true
        TrackUtil(this).screen("サポーター")
    }



    /**
     * A cache hit only refreshes the views when an adapter is already attached; a cache miss, or a
     * first load even from the cache, goes to the backend.
     */
    private fun initPoster(posterId: Long) {
        this.posterId = posterId

        poster = Poster.Cache.sharedInstance().get(posterId)
        if (poster != null && viewPager.adapter != null) {
            initView();
            return
        }

        // Failures show an alert and leave poster as the cache returned it.
        ApiTask2<Poster>(
            this,
            ApiTask.Failed.Alert,
            { context -> Backend.sharedInstance(context).postersDetail(posterId) })
            .onSuccess {
                poster = it

                // Storing the result lets a later onNewIntent for this id refresh from the cache
                // without a request once the adapter exists.
                Poster.Cache.sharedInstance().add(it)

                // The flag tells the adapter whether the artist has any subscriptions.
                val adapter = ArtistPagerAdapter(this, it.subscription.isNotEmpty())

                viewPager.adapter = adapter
                // The adapter receives the pager's page changes and forwards them through the
                // onPageChange callback set below.
                viewPager.addOnPageChangeListener(adapter)
                // Keeps every page alive, so switching tabs never rebuilds one.
                viewPager.offscreenPageLimit = adapter.count
                if (gotoSupport && it.subscription.isNotEmpty()) {
                    viewPager.currentItem = ArtistPagerAdapter.pageToPosition(ArtistPagerAdapter.Pages.Supporter)
                }
                // Posted to the view's message queue so the tab highlight and overlay follow the
                // current item once the adapter is attached, including the supporter jump just
                // above.
                viewPager.post {
                    pageSelected(ArtistPagerAdapter.positionToPage(viewPager.currentItem))
                }

                // The supporter button only appears when the adapter holds more than two pages.
                if (adapter.count > 2) {
                    supporterButton.visibility = View.VISIBLE
                } else {
                    supporterButton.visibility = View.GONE
                }

                adapter.onPageChange = {
                    pageSelected(it)
                }

                initView()
            }
            .execute()
    }

    // Lazyでないものの初期化
    internal fun initView() {
        // Does nothing while poster is null.
        poster?.also { initView(it) }
    }

    /**
     * Eight zero-padded lowercase hex digits; for example opaque white, -1, gives ffffffff.
     */
    private fun getAsHex(value: Int) = String.format("%08x", value)

    private fun initView(poster: Poster) {
        loadImage(coverImage, poster.coverImageUrl)
        loadCircleImage(iconImage, poster.imageUrl)
        nameText.text = poster.name
        LogUtil.d(
            "ArtistPage",
            "text='${nameText.text}', size=${nameText.textSize}, color=${getAsHex(
                nameText.currentTextColor
            )}"
        )

        // Clearing first keeps repeated initView calls from duplicating the group chips.
        unitLayout.removeAllViews()
        poster.groups.forEach { group ->
            (layoutInflater.inflate(
                R.layout.button_member_2,
                unitLayout,
                false
            ) as TextView).apply {
                text = group.name

                setOnClickListener {
                    ArtistActivity.startUnitPage(this@ArtistPageActivity, group.groupId)
                }
            }.also {
                unitLayout.addView(it)
            }
        }

        // The profile button and the icon open the same detail page.
        profileButton.setOnClickListener {
            ArtistActivity.startDetailPage(this@ArtistPageActivity, poster.posterId)
        }
        iconImage.setOnClickListener {
            ArtistActivity.startDetailPage(this@ArtistPageActivity, poster.posterId)
        }

        birthdayIcon.visibility = if (poster.isBirthdayToday) View.VISIBLE else View.GONE

        voiceIcon.apply {
            visibility = if (poster.hasVoice) View.VISIBLE else View.GONE

            // Selected means playing: a tap then stops playback, otherwise a loading dialog shows
            // until the player reports start, and the selection clears when playback finishes.
            setOnClickListener {
                if (poster.hasVoice) {
                    if (it.isSelected) {
                        player.stopReplay()
                        it.isSelected = false
                    } else {
                        // The dialog is dismissed only by the onStart callback below.
                        var dialog = DialogUtil.getInstance(this@ArtistPageActivity).showLoading()
                        player.onStart {
                            dialog?.dismiss()
                            it.isSelected = true
                        }
                        player.onFinish {
                            it.isSelected = false
                        }
                        player.replayProfileVoice(poster.profileVoice.url)
                    }
                }
            }
        }

        // Lets the pages refresh themselves from the same poster; nothing happens before the
        // adapter exists.
        viewPager.adapter?.also {
            if (it is ArtistPagerAdapter) {
                it.initViews()
            }
        }

    }

    /**
     * Storing both tutorial flags keeps pageSelected from showing the overlay on any later visit;
     * the adapter then sets up its favorite state.
     */
    internal fun hideTutorial() {
        TrackUtil(this)
            .event("チュートリアル", "アーティストお気に入り", "チュートリアル")
        overlay.visibility = View.GONE
        TutorialUtil.doneFirstFavorite(this)
        TutorialUtil.doneFirstCocaleroArtist(this)
        viewPager.adapter?.also {
            if (it is ArtistPagerAdapter) {
                it.setupFavorite()
            }
        }
    }

    /**
     * Sends a forced favorite for posterId under a loading dialog. On success it shows the thanks
     * popup when the message is not empty, broadcasts the poster through FavoriteReceiver, and
     * fades the overlay from alpha 1 to 0 over 500 ms before hideTutorial.
     */
    fun favorite() {
        ApiTask2<ThanksMessage>(
            this,
            ApiTask.Failed.Alert,
            { context -> Backend.sharedInstance(context).postersFavoriteForce(posterId) })
            .onSuccess {
                if ((it.isNotEmpty())
                    and (supportFragmentManager != null)) {
                    supportFragmentManager?.let { manager ->
                        ThanksMessageFragment.showPopup(manager, it)
                    }
                }
                poster?.let { poster ->
                    FavoriteReceiver.sendBroadcast(this@ArtistPageActivity, poster)
                }
                val animation = ObjectAnimator.ofPropertyValuesHolder(
                    overlay,
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
                ).apply {
                    duration = 500
                    onFinish(this) {
                        // If the activity is finishing, hideTutorial is skipped and the tutorial
                        // flags stay unsaved.
                        if (!isFinishing) hideTutorial()
                    }
                    start()
                }
            }
            .withLoading()
            .execute()
    }


    /**
     * The listener runs both when the animation ends and when it is cancelled, so the fade's
     * follow-up is not lost if it is cut short.
     */
    internal fun onFinish(animator : ObjectAnimator, listener: (Animator?) -> Unit) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {listener(animation)}
            override fun onAnimationCancel(animation: Animator?) {listener(animation)}
            override fun onAnimationStart(animation: Animator?) {}
        })
    }

    /**
     * An empty URL shows the not-found image without a request; otherwise Glide loads a bitmap
     * with the loading placeholder, the not-found image on error or a null model, no crossfade and
     * fit-center scaling.
     */
    private fun loadImage(imageView: ImageView, url: String) {
        if (isFinishing) return
        if (url.length > 0) {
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

    /**
     * Same flow as loadImage, with a circular crop and the circle variants of the placeholder
     * images.
     */
    private fun loadCircleImage(imageView: ImageView, url: String) {
        if (isFinishing) return
        if (url.length > 0) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate()
                .fitCenter()
                .circleCrop()
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)

        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    /**
     * Returning true marks the item as handled; any other item id returns false so the menu passes
     * it on.
     */
    private fun showPopup(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener { item ->
            when {
                item?.itemId == R.id.menu_block -> {
                    block()
                    true
                }
                item?.itemId == R.id.menu_report -> {
                    goToReport()
                    true
                }
                else -> false
            }
        }
        popup.menuInflater.inflate(R.menu.activity_artist, popup.menu)
        popup.show()
    }

    private fun goToReport() {
        // Reads the id from the current intent, which onNewIntent keeps in step with posterId.
        ReportArtistActivity.start(this, intent.getLongExtra(POSTER_ID, 0))
    }

    /**
     * Needs a logged-in user with a token. Errors are shown as a toast; success covers the page
     * and confirms with a long toast.
     */
    private fun block() {
        val user = Backend.sharedInstance(this).user
        ApiTask2<String>(
            this,
            ApiTask.Failed.Toast,
            { context -> Backend.sharedInstance(context).userPosterBlockAdd(user.profile.uid, user.token!!, posterId)})
            .onSuccess {
                showBlockOverlay()
                Toast.makeText(
                    this,
                    getString(R.string.done_block_artist),
                    Toast.LENGTH_LONG
                ).show()

            }
            .withLoading()
            .execute();
    }

    /**
     * Fetches the user's block list with no message on failure.
     */
    private fun getBlock() {
        val user = Backend.sharedInstance(this).user
        ApiTask2<List<BlockPoster>>(
            this,
            ApiTask.Failed.None,
            { context -> Backend.sharedInstance(context).userPosterBlockList(user.profile.uid, user.token!!)})
            .onSuccess {
                checkBlock(it)
            }
            .execute()
    }

    private fun checkBlock(posters: List<BlockPoster>?) {
        // A null or empty list leaves the page visible; any entry matching posterId covers it.
        if (posters != null && posters.isNotEmpty()) {
            posters.forEach{
                if (it.posterId == posterId) showBlockOverlay()
            }
        }
    }

    /**
     * Hides the main content entirely, leaving the overlay's back view as the way out.
     */
    private fun showBlockOverlay() {
        blockOverlay.setVisibility(View.VISIBLE)
        blockOverlayBack.setOnClickListener { onBackPressed() }
        mainView.setVisibility(View.GONE)
    }

    companion object {
        private const val POSTER_ID = "POSTER_ID"
        private const val SUPPORTER_TAB = "SUPPORTER_TAB"

        /**
         * A null context does nothing. With CLEAR_TOP and SINGLE_TOP, an instance already in the
         * task has the activities above it cleared and receives onNewIntent instead of a new
         * instance being created.
         */
        fun start(context: Context?, posterId: Long, supporterTab: Boolean = false) {
            context?.also {
                Intent(context, ArtistPageActivity::class.java).also { intent ->
                    intent.putExtra(POSTER_ID, posterId)
                    intent.putExtra(SUPPORTER_TAB, supporterTab)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    context.startActivity(intent)
                }
            }
        }
    }
}
