/*
 * Tests ItemActivity, the pager of a poster's items, against BackendStandin data. Covered are
 * swiping and paging, parcelling the items, supporter-only pages, labels, and cheering: batching,
 * level-ups, the tutorial, long presses, refused cheers, recovery with points or a rewarded ad,
 * and voices. Also covered are favourites, sharing, full-screen media, daily view reports, the
 * live ranking and the thread panel. Each test signs in first. openScreen runs the daily init,
 * loads the poster's feed, starts the screen from a caller and builds it from that intent. It then
 * waits until the cheer panel and background tasks have settled. state and me are read fresh at
 * each use, and the test changes them only under the lock on state.
 */
package jp.pelvira.cheerz.itempage

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.CommunityThreadActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.awaitBackgroundTasks
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.mainpages.MainPagerAdapter
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.text
import jp.pelvira.cheerz.views.GaugeButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.backend.BackendStandin
import standin.backend.Cheer
import standin.backend.Window
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ItemActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored values, so every use reads BackendStandin as it is at that
     * moment.
     */
    private val state get() = BackendStandin.state
    private val me get() = BackendStandin.user("cz0000000001")!!

    @Before
    fun logIn() {
        signIn()
    }

    /**
     * The shared Backend is looked up with the app's language and host strings.
     */
    private fun backend() = Backend.sharedInstance(app, app.getString(R.string.lang), app.getString(R.string.host))

    /**
     * Opens a poster's feed at index as a feed tap does, after the start-up's daily init: poster 1 is 101, 105, 102;
     * poster 2 is 106, 103.
     */
    private fun open(posterId: Long, index: Int, from: Activity = caller()): ItemActivity = openScreen(posterId, index, from).get()

    /** As [open], with the controller, for a test that recreates the screen. */
    private fun openScreen(posterId: Long, index: Int, from: Activity = caller()): ActivityController<ItemActivity> {
        backend().usersDailyInit()
        ItemActivity.start(from, backend().itemsFeed(FeedConf().setPosterId(posterId)), index, "test")
        val screen = Robolectric.buildActivity(ItemActivity::class.java, shadowOf(from).nextStartedActivity)
                .setup().windowFocusChanged(true)
        // A non-empty remaining-cheer text shows that the cheer panel has loaded for the first
        // item.
        await { screen.get().text(R.id.rest_cheer).isNotEmpty() }
        awaitBackgroundTasks()
        return screen
    }

    /** The pager page that shows the item with this comment. */
    private fun ItemActivity.page(comment: String): View {
        val pager = findViewById<ViewGroup>(R.id.view_pager)
        // Only the pages the pager has built are child views; the page is found by its message
        // text, not by its position.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.message_text).text == comment }
    }

    private fun ItemActivity.tapCheer(times: Int) = repeat(times) { findViewById<View>(R.id.cheer_button).performClick() }

    /**
     * Takes the next started intent and fails unless it targets the given class.
     */
    private fun started(from: Activity, cls: Class<*>): Intent =
            shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component?.className) }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * The counts of the user's cheer records on that item, in the order they were stored.
     */
    private fun myCheers(itemId: Long) = synchronized(state) { state.cheers.filter { it.userId == me.id && it.itemId == itemId }.map { it.count } }

    @Test
    fun swipingShowsEachItemAndThePosterNameOpensTheArtistPage() {
        val a = open(1, 0)
        assertEquals("星野ひかり", a.text(R.id.name_text))
        // Both numbers rise by one per tap, as the batch test shows going from 460（10） to 463（13）.
        assertEquals("460（10）", a.text(R.id.cheer_count))
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 1
        // The second item shows a plain count; the part in brackets appears once the user cheers
        // it, as 42（2） shows after two taps.
        assertEquals("40", a.text(R.id.cheer_count))
        // The seed user supports poster 1: the supporter-only item shows its cover with the marker.
        val limited = a.page("推し会限定の写真です")
        assertEquals(View.VISIBLE, limited.findViewById<View>(R.id.supporter_only_marker).visibility)
        assertEquals(View.VISIBLE, limited.findViewById<View>(R.id.cover_image).visibility)
        pager.currentItem = 2
        val video = a.page("ダンス練習の動画です").findViewById<LinearLayout>(R.id.content_layout).getChildAt(0)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.video_mark).visibility)
        a.findViewById<View>(R.id.name_text).performClick()
        assertEquals(1L, started(a, ArtistPageActivity::class.java).getLongExtra("POSTER_ID", 0))
    }

    /** Android parcels the page's extras, also in the app's own process; items lack a voice, a stream or a label. */
    @Test
    fun theFeedsItemsReachTheItemPageThroughAParcel() {
        val from = caller()
        val items = backend().itemsFeed(FeedConf())
        ItemActivity.start(from, items, 2, "test")
        // The extras are written to a parcel and read back from position 0, so the items go
        // through a real parcel round trip.
        val parcel = Parcel.obtain()
        parcel.writeBundle(started(from, ItemActivity::class.java).extras)
        parcel.setDataPosition(0)
        val col = Parcels.unwrap<Item.ItemCollection>(parcel.readBundle(javaClass.classLoader)!!.getParcelable("ITEMS"))
        // Each item is compared by id, voice duration and label name, which may be null on both
        // sides.
        assertEquals(items.map { Triple(it.itemId, it.voice?.duration, it.itemLabel?.name) },
                col.items.map { Triple(it.itemId, it.voice?.duration, it.itemLabel?.name) })
        assertEquals(2, col.index)
    }

    /** Back from the support page the pager is rebuilt, and still shows the item that the user had swiped to. */
    @Test
    fun backFromTheSupportPageTheSameItemShows() {
        // With subscriptions cleared and the profile reloaded, the user no longer supports poster
        // 1, so the page offers the support button.
        synchronized(state) { state.subscriptions.clear() }
        backend().usersMyProfile()
        val a = open(1, 0)
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = 1
        a.page("推し会限定の写真です").findViewById<View>(R.id.support_button).performClick()
        // Support opens a VIEW intent and no screen inside the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // Pausing and resuming rebuilds the pager, which must keep index 1 and its count of 40.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
        assertEquals(1, a.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("40", a.text(R.id.cheer_count))
    }

    @Test
    fun aSupporterOnlyItemStaysBlurredForANonSupporter() {
        // After usersCreate the app's user is a new one, who supports no poster.
        backend().usersCreate("ファン")
        val a = open(1, 1)
        val page = a.page("推し会限定の写真です")
        assertEquals(View.GONE, page.findViewById<View>(R.id.cover_image).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.supporter_only_layout).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.limited_text).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.message_text).visibility)
    }

    @Test
    fun theItemLabelOpensTheLabelFeedFromTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Logged in, the main screen replaces its placeholder pager with the tabs.
        await(30_000) { main.findViewById<ViewPager>(R.id.view_pager).adapter?.javaClass == MainPagerAdapter::class.java }
        // The item page is opened from the main screen, so a label tap can bring the main screen
        // back.
        val a = open(1, 0, main)
        a.page("おはようございます！今日もCHEERお願いします").findViewById<View>(R.id.label_text).performClick()
        // The label has a tab on the main screen: the main screen comes back on it.
        assertEquals(501L, started(a, MainActivity::class.java).getLongExtra("ITEM_LABEL_ID", 0))
    }

    @Test
    fun tappedCheersAreSentInOneBatchAndALevelUpShows() {
        // A total of 197 plus three taps makes 200, which the assertions show as level 4 with a
        // maximum of 25.
        synchronized(state) { me.totalCheer = 197 }
        val a = open(1, 0)
        a.tapCheer(3)
        // 20 cheers left minus 3 taps gives 17, shown before anything is sent.
        assertEquals("17", a.text(R.id.rest_cheer))
        assertEquals("463（13）", a.text(R.id.cheer_count))
        // A record of 10 followed by one of 3 means the three taps went out as a single request.
        await { myCheers(101) == listOf(10, 3) }
        // The level-up banner shows for a second: its level text stays.
        await { a.text(R.id.levelup_level) == "4" }
        assertEquals("/25", a.text(R.id.max_cheer))
        // The level-up refills the panel to the new maximum of 25.
        assertEquals("25", a.text(R.id.rest_cheer))
        assertEquals("463（13）", a.text(R.id.cheer_count))
    }

    @Test
    fun theFirstLevelUpShowsTheTutorialThatScrollsStepByStep() {
        val uid = backend().usersCreate("ファン").profile.uid
        // For the new user, 28 plus two taps makes 30, the first level-up, which shows the
        // tutorial.
        synchronized(state) { BackendStandin.user(uid)!!.totalCheer = 28 }
        val a = open(1, 0)
        a.tapCheer(2)
        val tutorial = a.findViewById<View>(R.id.tutorial_levelup_layout)
        await { tutorial.visibility == View.VISIBLE }
        val scroll = a.findViewById<android.widget.ScrollView>(R.id.tutorial_scroll)
        val button1 = a.findViewById<View>(R.id.scroll_button_1)
        // A second passes and a frame is drawn, which moves a smooth scroll to its end.
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)).also { scroll.computeScroll() }
        button1.performClick()
        settle()
        // The first button scrolls to the first button's bottom edge.
        assertEquals(button1.bottom, scroll.scrollY)
        a.findViewById<View>(R.id.scroll_button_2).performClick()
        settle()
        // The second button scrolls to the end: content height minus the visible height.
        assertEquals(scroll.getChildAt(0).height - scroll.height, scroll.scrollY)
        a.findViewById<View>(R.id.back_to_cheerz).performClick()
        assertEquals(View.GONE, tutorial.visibility)
    }

    @Test
    fun aLongPressCheersRepeatedly() {
        val a = open(1, 0)
        val button = a.findViewById<View>(R.id.cheer_button)
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Forty steps of 50 ms move both the looper clock and real time by about two seconds while
        // the button is held.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Two records: the earlier one and the batch that the long press sent.
        await { myCheers(101).size == 2 }
        val sent = myCheers(101)[1]
        assertTrue("sent $sent", sent >= 3)
        // The panel shows 20 minus the number of cheers the long press sent.
        assertEquals("${20 - sent}", a.text(R.id.rest_cheer))
    }

    @Test
    fun aRefusedCheerIsRolledBack() {
        val a = open(1, 1)
        // Subscriptions are cleared after the page opens, so the screen still offers the cheer and
        // the backend then refuses it.
        synchronized(state) { state.subscriptions.clear() }
        a.tapCheer(2)
        // The taps show at once, as 18 and 42（2）, and are undone to 20 and 40 when the refusal
        // arrives.
        assertEquals("18", a.text(R.id.rest_cheer))
        assertEquals("42（2）", a.text(R.id.cheer_count))
        await { ShadowDialog.getLatestDialog() != null }
        assertEquals("推し会メンバー限定の投稿です。", dialogText(android.R.id.message))
        assertEquals("20", a.text(R.id.rest_cheer))
        assertEquals("40", a.text(R.id.cheer_count))
        assertEquals(listOf<Int>(), myCheers(105))
    }

    @Test
    fun outOfCheersTheyAreRecoveredWithPointsAtTheWindowRate() {
        synchronized(state) {
            me.cheer = 0
            me.anchor = state.now()
            (state.windows as MutableList<Window>)[0] = Window(state.now() - 60, state.now() + 3600, 3)
        }
        val a = open(1, 0)
        val points = synchronized(state) { me.points }
        a.tapCheer(1)
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.recovery_button)?.visibility == View.VISIBLE }
        // 60pt matches a refill to 20 cheers at the window's rate of 3.
        assertEquals("60pt", dialogText(R.id.consumption_points))
        // With points available, the video ad is not offered.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.reward_button).visibility)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.recovery_button).performClick()
        await { a.text(R.id.rest_cheer) == "20" }
        synchronized(state) { assertEquals(20, me.cheer); assertEquals(points - 60, me.points) }
    }

    @Test
    fun aRecoveryPopupKeptThroughARecreationStillRefillsTheCheerPanel() {
        synchronized(state) {
            me.cheer = 0
            me.anchor = state.now()
        }
        val screen = openScreen(1, 0)
        screen.get().tapCheer(1)
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.recovery_button)?.visibility == View.VISIBLE }
        val shown = ShadowDialog.getLatestDialog()
        screen.recreate()
        // The new dialog must be a different object from the old one and must show its points
        // before the tap.
        await { ShadowDialog.getLatestDialog() !== shown && dialogText(R.id.consumption_points).isNotEmpty() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.recovery_button).performClick()
        await { screen.get().text(R.id.rest_cheer) == "20" }
    }

    @Test
    fun withoutPointsTheBuyButtonOpensBillingAndAVideoAdRewardsOnce() {
        synchronized(state) {
            me.cheer = 0
            me.anchor = state.now()
            me.freePoint = 0
            me.appPoint = 0
            me.lastLoginDay = state.day()
        }
        // A single rewarded ad is made ready before the screen opens.
        RewardedAd.fill = RewardItem("point", 1)
        val a = open(1, 0)
        a.tapCheer(1)
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.reward_button)?.visibility == View.VISIBLE }
        val popup = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.shortage_text).visibility)
        popup.findViewById<View>(R.id.buy_button).performClick()
        started(a, GPBLBillingActivity::class.java)
        popup.findViewById<View>(R.id.reward_button).performClick()
        await { ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.message) != null }
        assertEquals("4ptを獲得しました！", dialogText(android.R.id.message))
        synchronized(state) { assertEquals(4, me.points) }
        // After the reward the badge on the popup reads 2.
        assertEquals("2", popup.findViewById<TextView>(R.id.reward_badge).text)
        // The stand-in fills one ad only: the next tap finds none.
        popup.findViewById<View>(R.id.reward_button).performClick()
        assertEquals(app.getString(R.string.ad_loading), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnlockedVoicePlaysAndIsCounted() {
        // A cheer record of the user on item 103 is added before opening, which the test needs for
        // the voice to play.
        synchronized(state) { state.cheers += Cheer(me.id, 103, 2, 30, state.now(), false) }
        val voice = File(app.cacheDir, "cheer_voice_103.m4a")
        // The media player is told the length of the cached voice file, 8000 ms, so it can prepare
        // that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.path), ShadowMediaPlayer.MediaInfo(8000, 0))
        val a = open(2, 1)
        val button = a.findViewById<GaugeButton>(R.id.gauge_voice)
        button.performClick()
        await { button.isSelected }
        // Playing writes the voice file to the cache, and the backend counts exactly one play.
        assertTrue(voice.length() > 0)
        synchronized(state) { assertEquals(1, state.items.getValue(103).voice!!.plays) }
    }

    @Test
    fun favouritingTheLiveCoverShowsTheThanksMessage() {
        // The clock is moved forward before poster 2's feed is opened; the page found next is the
        // live cover.
        BackendStandin.advanceClock(3700)
        val a = open(2, 0)
        a.page("ちあスト配信中！").findViewById<View>(R.id.live_cover_favorite_button).performClick()
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.title_text) != null }
        assertEquals("お気に入りありがとう！", dialogText(R.id.title_text))
        synchronized(state) { assertTrue(2L in me.favorites) }
    }

    @Test
    fun shareLineAndTweetCarryTheItemTextAndUrl() {
        val a = open(1, 0)
        val page = a.page("おはようございます！今日もCHEERお願いします")
        page.findViewById<View>(R.id.share_button).performClick()
        val send = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val share = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(share, share.contains("https://localhost:48443/web/item/101") && share.contains("#CHEERZ"))
        page.findViewById<View>(R.id.line_button).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.data.toString().startsWith("line://msg/text/"))
        page.findViewById<View>(R.id.twitter_button).performClick()
        // The tweet carries the same text as the share intent, as its text query parameter.
        assertTrue(shadowOf(a).nextStartedActivity.data!!.getQueryParameter("text") == share)
    }

    @Test
    fun coverAndVideoOpenFullScreen() {
        val a = open(1, 2)
        val page = a.page("ダンス練習の動画です")
        page.findViewById<View>(R.id.cover_image).performClick()
        // The cover opens the full-screen viewer with the item's image URL.
        assertEquals("https://localhost:48443/img/item-102.png", started(a, MediaDisplayActivity::class.java).getStringExtra("LOAD_URL"))
        page.findViewById<LinearLayout>(R.id.content_layout).getChildAt(0).performClick()
        // The first content view opens the viewer again, this time with the video's stream URL on
        // its VideoView.
        val media = Robolectric.buildActivity(MediaDisplayActivity::class.java, started(a, MediaDisplayActivity::class.java)).setup().get()
        assertEquals("https://localhost:48443/web/video/102.m3u8", shadowOf(media.findViewById<VideoView>(R.id.video_view)).videoURIString)
    }

    @Test
    fun eachItemSeenIsReportedOnceADay() {
        open(1, 0)
        // The first view of the item is reported, and the backend counts one poster viewed today.
        await { backend().topIndex().bonus.zapping.postersToday == 1 }
        synchronized(state) { state.zaps.clear() }
        open(1, 0)
        // The wait and the idle give any report from the second open time to arrive, and none
        // must.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        synchronized(state) { assertEquals(0, state.zaps.size) }
    }

    @Test
    fun theLiveSupporterRankingAndTheThreadPanelShow() {
        val a = open(2, 0)
        val ranks = a.page("ちあスト配信中！").findViewById<LinearLayout>(R.id.live_rankings)
        // The live ranking is filled asynchronously, with a single row.
        await { ranks.childCount == 1 }
        assertEquals("荒らしC", (ranks.getChildAt(0).findViewById<TextView>(R.id.name_text_1)).text)
        val b = open(1, 0)
        val button = b.page("おはようございます！今日もCHEERお願いします").findViewById<View>(R.id.community_thread_button)
        await { button.isShown }
        button.performClick()
        await { shadowOf(b).peekNextStartedActivity() != null }
        val thread = started(b, CommunityThreadActivity::class.java).getParcelableExtra<android.os.Parcelable>("THREAD")
        // The thread panel passes its thread as a parcel, which unwraps to thread 1.
        assertEquals(1L, Parcels.unwrap<CommunityThread>(thread).threadId)
    }
}
