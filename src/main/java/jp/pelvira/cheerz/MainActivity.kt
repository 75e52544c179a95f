/*
 * Hosts the home screen: a toolbar, a navigation drawer, and a ViewPager of feed tabs. onCreate
 * sets up libraries and shared singletons, then shows a placeholder DummyPagerAdapter on a
 * separate dummy pager. It starts a login through ApiTask2, and on success initPager installs a
 * MainPagerAdapter on the real pager and fades the dummy pager out. Once the pager exists,
 * intentResponse routes the launch intent (a deep-link URI, push-notification extras, or a label
 * id from restartOnItemLabelFeed) to a tab or another screen. onResume runs a full login or a
 * lighter reLogin depending on the daily stamp, and starts a one-second timer for badges and the
 * streaming banner, which onPause disposes.
 */
package jp.pelvira.cheerz

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.MobileAds
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.ArtistRankingActivity
import jp.pelvira.cheerz.artist.CommunityThreadActivity
import jp.pelvira.cheerz.artist.SupportListActivity
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.broadcast.MoveTabReceiver
import jp.pelvira.cheerz.ec.EcPurchaseHistoryActivity
import jp.pelvira.cheerz.editpage.EditActivity
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.feed.FeedActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Term
import jp.pelvira.cheerz.livestream.LiveListActivity
import jp.pelvira.cheerz.login.LoginActivity
import jp.pelvira.cheerz.mainpages.DummyPagerAdapter
import jp.pelvira.cheerz.mainpages.MainPagerAdapter
import jp.pelvira.cheerz.mainpages.RankingPageFragment
import jp.pelvira.cheerz.messagebox.MessageBoxActivity
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.notice.FcmService
import jp.pelvira.cheerz.notice.ReminderReceiver
import jp.pelvira.cheerz.stats.CheerCountsActivity
import jp.pelvira.cheerz.status.StatusActivity
import jp.pelvira.cheerz.utils.AccountUtil
import jp.pelvira.cheerz.utils.DailyStamp
import jp.pelvira.cheerz.utils.DatabaseHelper
import jp.pelvira.cheerz.utils.EmulationChecker
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.ZappingCache
import jp.pelvira.cheerz.views.VividPageIndicator

/**
 * Implements DrawerFragment.Callback so drawer menu taps come back to the select* methods, each of
 * which closes the drawer before opening its screen.
 */
class MainActivity : AppCompatActivity(), DrawerFragment.Callback {

    /**
     * Holds the DummyPagerAdapter from onCreate until initPager replaces it with a
     * MainPagerAdapter; the dummy is assignable here, so it is a subtype. The move* methods check
     * for the dummy type and refuse to switch tabs until the real pager exists.
     */
    private var adapter: MainPagerAdapter? = null
    private val toolbar: Toolbar by Views.bind(this, R.id.toolbar)
    private val pagerIndicator: VividPageIndicator by Views.bind(this, R.id.pager_indicator)
    private val viewPager: ViewPager by Views.bind(this, R.id.view_pager)
    private val dummyPager: ViewPager by Views.bind(this, R.id.dummy_pager)
    private val drawerLayout: DrawerLayout by Views.bind(this, R.id.drawer_layout)
    private val fragmentContainer: View by Views.bind(this, R.id.navigation_drawer)
    private val searchButton: View by Views.bind(this, R.id.artist_search_button)
    /**
     * Looked up on every access rather than cached, so reads after onCreate see the instance that
     * onCreate set up with the language and host strings.
     */
    private val backend: Backend
            get() = Backend.sharedInstance(this)
    private val userIcon: ImageView by Views.bind(this, R.id.user_icon)
    /**
     * Set only when onCreate starts a login, and cleared when that login's task succeeds or fails;
     * while it is set, onResume does not start a second login.
     */
    private var loggingIn: Boolean = false
    /**
     * Created in onResume when null or disposed, and disposed and nulled in onPause, so at most
     * one timer ticks while the activity is in the foreground.
     */
    private var timer: IntervalTimer? = null
    private val prizeBadge: View by Views.bind(this, R.id.prize_badge)
    private val cheerstText: TextView by Views.bind(this, R.id.cheerst_text)
    /**
     * Reset to null at the start of intentResponse and set by the handlers that read the intent;
     * when it stays null, the tracking event uses its default label.
     */
    private var launchTrigger: String? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private var receiver: MoveTabReceiver? = null

    /**
     * Lazy, so the toggle is first built when onCreate adds it as a drawer listener, after
     * setContentView has inflated drawerLayout.
     */
    private val drawerToggle: ActionBarDrawerToggle by lazy {
        ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
    }

    /**
     * onResume checks isStamped to choose between a full login and reLogin; each successful login
     * calls stamp().
     */
    private val dailyStamp: DailyStamp by lazy { DailyStamp(this, false) }

    /**
     * Starts true and is set false by login.
     */
    private var firstLaunch = true


    //--------------------------------------------------------------------------------------------//

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Twitter SDK is set up first in onCreate, with credentials read from string
        // resources.
        val authConfig = TwitterAuthConfig(
                getString(R.string.twitter_api_key),
                getString(R.string.twitter_api_secret)
        )
        Twitter.initialize(TwitterConfig.Builder(this)
                .twitterAuthConfig(authConfig)
                .build())
        // The layout must be inflated before the toolbar and the other bound views are used below.
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        LogUtil.i("MainActivity", "onCreate")

        drawerLayout.addDrawerListener(drawerToggle)
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // Posted, so syncState runs after the layout pass, when the drawer's open or closed state
        // is settled and the toggle icon can match it.
        drawerLayout.post { drawerToggle.syncState() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Process-wide settings: debug logging off, Backend configured with language and host, a
        // -4 hour offset for CalendarUtil, and the database helper. All of these are set before
        // any login or pager code below runs.
        LogUtil.DEBUG_MODE = false
        Backend.sharedInstance(this, getString(R.string.lang), getString(R.string.host))
        CalendarUtil.offsetHour = -4
        DatabaseHelper.initInstance(this)

        searchButton.setOnClickListener { search() }
        // The streaming banner records a tracking event and then opens the live stream list.
        cheerstText.setOnClickListener {
            TrackUtil(this).event(
                    "コンテンツフィード、お気に入りフィード",
                    "ちあスト",
                    "画面遷移",
                    "速報帯"
            )
            LiveListActivity.start(this)
        }

        // The placeholder adapter lets the indicator show tabs before login finishes. It serves as
        // the indicator's page listener and color callback until initPager points these at the
        // real adapter.
        adapter = DummyPagerAdapter(this, dummyPager)
        pagerIndicator.setViewPager(dummyPager)
        pagerIndicator.setOnPageChangeListener(adapter)
        pagerIndicator.colorCallback = adapter

        // Broadcasts can move the pager to the video tab or to the event tab for a given label id;
        // they are ignored while no adapter exists.
        receiver = MoveTabReceiver.register(this) { tab, labelId ->
            if (adapter == null) {
                return@register
            }
            when (tab) {
                MoveTabReceiver.VIDEO -> viewPager.setCurrentItem(adapter!!.videoTab, true)
                MoveTabReceiver.LABEL -> viewPager.setCurrentItem(adapter!!.getEventTab(labelId), true)
            }
        }

        if (EmulationChecker.isEmulated(this)) {
            AccountUtil.setEmulated()
        }

        // Launch choice. If the billing screen crashed earlier, it is reopened and no login
        // starts. If the user is logged in and login has already run, the pager is built directly.
        // If only a user id is stored, login starts with loggingIn set, so the first onResume does
        // not start a second one. With no user id, nothing happens here and onResume opens
        // LoginActivity.
        if (GPBLBillingActivity.isCrashed(this)) {
            GPBLBillingActivity.startAfterCrash(this)
        } else if (backend.user.isLoggedIn && !firstLaunch) {
            initPager(backend.user)
        } else if (backend.user.hasUserId()) {
            loggingIn = true
            login()
        }
        // Hidden until login calls loadUrl with the profile image.
        userIcon.visibility = View.GONE

        // ZappingCache clear
        ZappingCache(this).clear()

        // AdMob
        MobileAds.initialize(this)

        // Set last and cleared in onDestroy, so getInstance returns null outside that span.
        instance = this
    }

    override fun onResume() {
        super.onResume()
        // Cancels the reminder that onPause schedules, since the app is back in the foreground.
        ReminderReceiver.cancelReminder(this)
        // if has't loggedin yet then to login activity
        val user = backend.user
        // A user with no stored id is sent to the login screen, and none of the timer setup below
        // runs.
        if (!user.hasUserId()) {
            LoginActivity.start(this)
        } else if (!GPBLBillingActivity.isCrashed(this)) {
            // When no login is in flight: if the day is not yet stamped, the token is dropped and
            // a full login runs; if it is stamped and the user is logged in, the lighter reLogin
            // runs; otherwise a full login runs. When onCreate's login is still in flight and the
            // user is logged in, only the current page is refreshed.
            if (!loggingIn) {
                if (!dailyStamp.isStamped()) {
                    user.disposeToken()
                    login()
                } else if (user.isLoggedIn) {
                    reLogin()
                } else {
                    login()
                }
            } else if (user.isLoggedIn) {
                if (adapter != null) {
                    adapter?.onPageSelected(viewPager.currentItem)
                }
            }

            if (timer == null || timer!!.isDisposed) {
                // Ticks every 1000 ms and refreshes badges each time; the streaming banner is
                // refreshed only on ticks where tickCount % 60 is 0, for example ticks 60 and 120,
                // so roughly once a minute.
                timer = IntervalTimer(1000) {
                    checkBadge()
                    if (timer != null && timer!!.tickCount % 60 == 0) {
                        // 60s
                        showLiveStreamingInfo()
                    }
                }
            }
        }
    }

    private fun checkBadge() {
        // The timer can still tick while the activity finishes, so views and fragments are not
        // touched then.
        if (isFinishing) {
            return
        }
        val user = Backend.sharedInstance(this).user
        val drawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as DrawerFragment?
        if (user.inLimitedSale(System.currentTimeMillis())) {
            prizeBadge.visibility = View.VISIBLE
            drawerFragment?.showCampaign()
        } else {
            prizeBadge.visibility = if (!user.hasUnreadPrize() && !user.messageBox.hasUnreadMessage) View.GONE else View.VISIBLE
            drawerFragment?.hideCampaign()
        }
        drawerFragment?.initView(user)

    }

    override fun onPause() {
        super.onPause()
        LogUtil.i("onPause()", "WindowFocus:" + hasWindowFocus())
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = prefs.edit()
        // The page index is saved only when the real pager has an adapter; otherwise the key is
        // removed so no index from an earlier session stays stored.
        if (viewPager.adapter != null) {
            edit.putInt(CURRENT_PAGE, viewPager.currentItem)
        } else {
            edit.remove(CURRENT_PAGE)
        }
        edit.apply()
        // fullRecoveryTime is divided by 1000 before scheduling the reminder; for example, 90000
        // gives 90.
        val sec = backend.user.fullRecoveryTime / 1000
        ReminderReceiver.scheduleReminder(this, sec)
        // Nulled after dispose so the next onResume builds a fresh timer.
        timer?.dispose()
        timer = null
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // For both the login and status requests, a cancelled result closes the home screen, and
        // any other result runs a new login.
        if (requestCode == LoginActivity.LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
                return
            }
            login()
        }
        if (requestCode == StatusActivity.STATUS_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
                return
            }
            login()
        }

    }

    override fun onDestroy() {
        // Tears down in the reverse of onCreate: unregisters the broadcast receiver, clears the
        // ranking category selection, and drops the static instance before super.
        if (receiver != null) {
            receiver!!.unregister()
        }
        RankingPageFragment.clearCategorySelect(this)
        instance = null
        super.onDestroy()
    }
    override fun onBackPressed() {
        // Back closes an open drawer first, then returns to the first tab; only from tab 0 does it
        // leave the activity.
        if (drawerLayout.isDrawerVisible(fragmentContainer)) {
            closeDrawer()
        } else if (viewPager.currentItem > 0) {
            viewPager.currentItem = 0
        } else {
            super.onBackPressed()
        }
    }


    //--------------------------------------------------------------------------------------------//
    /*
     *   Flow:
     *   onCreate() -> login() -> initPager()
     *   onResume() -> login()
     *   initPager() -> intentResponse() -> onIntentReceive() - yes -> no more
     *                                                        - no  -> onNotification() - yes -> no more
     *                                                                                  - no  -> onBackToHome()
     */

    private fun intentResponse(intent: Intent?): Boolean {
        // The handlers are tried in order with short-circuit ||, so the first one that returns
        // true stops the rest. The tracking event is sent whether or not any handler claims the
        // intent.
        launchTrigger = null
        var handled = false
        if (intent != null) {
            if (onIntentReceive(intent) ||
                    onNotification(intent) ||
                    onBackToHome(intent)
            ) {
                handled = true
            }
        }
        TrackUtil(this).event(
                "起動画面",
                "起動トリガー",
                launchTrigger ?: "通常起動"
        )
        return handled
    }

    /*
     * Handle Intent-Filter. Intent is sent by browser, widget , etc.
     */
    private fun onIntentReceive(intent: Intent?): Boolean {
        // Only intents whose data URI uses the app's own scheme are handled. Once the scheme
        // matches, the method returns true, even for an unknown authority, which is only logged.
        // For example, authority feed with path /123 gives target id 123 and then
        // moveToCategoryFeed(123).
        if (intent == null || intent.data == null) {
            return false
        }
        if ("cheerz" != intent.data!!.scheme) {
            return false
        }
        launchTrigger = "URLで起動"

        val uri = intent.data!!
        when (uri.authority) {
            "feed" ->
                getTargetId(uri).let { if (it != 0L) moveToCategoryFeed(it) }

            "unit" -> getGroupId(uri).let { if (it != 0L) ArtistActivity.startUnitPage(this, it) }

            "artist" -> ArtistPageActivity.start(this, getTargetId(uri))

            "item" -> jumpToItem(getTargetId(uri))

            "streaming" -> LiveListActivity.start(this)

            "ranking" -> getCategoryId(uri).let {
                // A nonzero category id opens the collaboration screen with an empty extra string;
                // otherwise the ranking screen opens for the label that getLabelId derives, for
                // example path /today gives RANKING_TODAY.
                if (it != 0L) ArtistActivity.startCollaboration(this, it, "")
                else ArtistRankingActivity.start(this, getLabelId(uri), 0, false, null)
            }

            "favorite" -> {
                // Sets its own trigger label, overriding the URL label set above.
                launchTrigger = "Widgetから起動"
                moveToFavoriteFeed()
            }

            "filter" -> {
                val labelId = getLabelId(uri)
                // An unrecognised or unparsable filter path gives RANKING_DEFAULT, and a path with
                // no segments is also consumed without any action. For path /label/42, getLabelId
                // returns 42 and the first segment is label, so the tab switch is tried and
                // FeedActivity opens if it fails.
                if (labelId == Term.RANKING_DEFAULT) {
                    return true
                }
                if (uri.pathSegments.isEmpty()) {
                    return true
                }
                when (uri.pathSegments[0] ?: return true) {
                    "label" -> {
                        val moved = moveToItemLabelFeed(labelId)
                        if (!moved) {
                            FeedActivity.start(this, false, labelId)
                        }
                    }

                    "event" -> EventActivity.start(this, labelId)
                }
            }

            else -> LogUtil.i("receive: " + intent.data)
        }
        return true
    }

    /**
     * "/feed/{feedId}" or "/feed/{feedId}/"
     *  => "/{feedId}" or "/{feedId}/"
     */
    private fun getTargetId(uri: Uri): Long {
        // Removes one trailing '#' and one leading '/', then parses what is left as a Long. For
        // example, "/123#" gives 123. A null path or any text that does not parse gives 0, which
        // the callers treat as "no id".
        var targetId = uri.path
        if (targetId?.endsWith("#") == true) {
            targetId = targetId.substring(0, targetId.length - 1)
        }
        if (targetId?.startsWith("/") == true) {
            targetId = targetId.substring(1)
        }
        try {
            return targetId?.toLong() ?: 0L
        } catch (ignore: NumberFormatException) {
            return 0L
        }

    }

    private fun getLabelId(uri: Uri): Long {
        // The four fixed names map to Term ranking constants. Paths under label/ or event/ parse
        // their last segment, so "/event/7" gives 7. Anything else, including a last segment that
        // does not parse, gives RANKING_DEFAULT.
        var path = uri.path
        if (path?.endsWith("#") == true) {
            path = path.substring(0, path.length - 1)
        }
        if (path?.startsWith("/") == true) {
            path = path.substring(1)
        }
        if (path != null) {
            when {
                path == "today" -> return Term.RANKING_TODAY
                path == "yesterday" -> return Term.RANKING_YESTERDAY
                path == "this_month" -> return Term.RANKING_THIS_MONTH
                path == "last_month" -> return Term.RANKING_LAST_MONTH
                path.startsWith("label/") -> {
                    val lastId = uri.lastPathSegment
                    return try {
                        java.lang.Long.parseLong(lastId)
                    } catch (ignore: NumberFormatException) {
                        Term.RANKING_DEFAULT
                    }

                }
                path.startsWith("event/") -> {
                    val lastId = uri.lastPathSegment
                    return try {
                        java.lang.Long.parseLong(lastId)
                    } catch (ignore: NumberFormatException) {
                        Term.RANKING_DEFAULT
                    }

                }
            }
        }
        return Term.RANKING_DEFAULT
    }

    private fun getCategoryId(uri: Uri): Long {
        // Only paths under category/ give an id, parsed from the last segment. No category gives
        // 0, and a segment that does not parse gives the fixed nonzero constant, so callers that
        // test for 0 still treat it as present.
        var path = uri.path
        if (path?.endsWith("#") == true) {
            path = path.substring(0, path.length - 1)
        }
        if (path?.startsWith("/") == true) {
            path = path.substring(1)
        }
        if (path?.startsWith("category/") == true) {
            val categoryId = uri.lastPathSegment
            return try {
                java.lang.Long.parseLong(categoryId)
            } catch (ignore: NumberFormatException) {
                -9223372036854775806L
            }

        }
        return 0L
    }

    /**
     * "/unit/{groupId}" or "/unit/{groupId}/"
     *  => "/{groupId}" or "/{groupId}/"
     */
    private fun getGroupId(uri: Uri): Long {
        // Uses the same trimming and parsing as getTargetId; a null or unparsable path gives 0,
        // which the unit handler ignores.
        var groupId = uri.path
        if (groupId?.endsWith("#") == true) {
            groupId = groupId.substring(0, groupId.length - 1)
        }
        if (groupId?.startsWith("/") == true) {
            groupId = groupId.substring(1)
        }
        try {
            return groupId?.toLong() ?: 0L
        } catch (ignore: NumberFormatException) {
            return 0L
        }

    }

    private fun jumpToItem(itemId: Long) {
        // Filled inside the background block and read in onSuccess, so this relies on onSuccess
        // running after that block. An empty feed gives null and nothing opens; otherwise
        // ItemActivity gets the whole list and the index of its first element.
        val items = ArrayList<Item>()
        ApiTask2(this, ApiTask.Failed.Alert, {
            val feed = backend.itemsFeed(FeedConf().one(itemId))
            items.addAll(feed)
            if (feed.isEmpty()) null else feed[0]
        }).onSuccess {
            if (it != null) {
                ItemActivity.start(this, items, items.indexOf(it), null)
            }
        }.withLoading().execute()
    }

    /*
     * Handle Notification. (system intent)
     */
    private fun onNotification(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        // Any intent with extras claims the push trigger label, but the method returns true only
        // for the notification types listed below. A missing type reads as -1 and falls to else,
        // which lets onBackToHome try next.
        val extras = intent.extras ?: return false
        launchTrigger = "PUSH通知から起動"

        val type = extras.getInt(FcmService.NOTIFICATION_TYPE, -1)
        val posterId = extras.getLong(FcmService.POSTER_ID, -1)
        val labelId = extras.getLong(FcmService.LABEL_ID, -1)
        val threadId = extras.getLong(FcmService.THREAD_ID, -1)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each handled type clears every notification of the app. Launch and favorite types stop
        // there, and the other types also open the matching screen with the id read above.
        when (type) {
            FcmService.TYPE_LAUNCH_APP,
            FcmService.TYPE_FAVORITE -> manager.cancelAll()

            FcmService.TYPE_POSTER -> {
                manager.cancelAll()
                ArtistPageActivity.start(this, posterId)
            }

            FcmService.TYPE_LIVE_START,
            FcmService.TYPE_LIVE_PROMISE -> {
                manager.cancelAll()
                LiveListActivity.start(this)
            }

            FcmService.TYPE_POSTER_EVENT,
            FcmService.TYPE_ITEM_EVENT -> {
                manager.cancelAll()
                EventActivity.start(this, labelId)
            }

            FcmService.TYPE_MAG_FAVORITE,
            FcmService.TYPE_MAG_SUPPORT -> {
                manager.cancelAll()
                MessageBoxActivity.start(this)
            }

            FcmService.TYPE_THREAD_REPLY,
            FcmService.TYPE_THREAD_POSTER -> {
                manager.cancelAll()
                // Thread notifications fetch the thread first, showing loading; a failure is
                // silent and a null result opens nothing.
                ApiTask2(this, ApiTask.Failed.None, {
                    Backend.sharedInstance(it).communityThread(threadId)
                }).onSuccess {
                    if (it != null) {
                        CommunityThreadActivity.start(this, it)
                    }
                }.withLoading().execute()
            }

            else -> return false
        }
        return true
    }

    /*
     * Handle Back to Home
     */
    private fun onBackToHome(intent: Intent?): Boolean {
        // Reads the label id that restartOnItemLabelFeed adds. The do/while(false) runs once, and
        // break skips the FeedActivity fallback when the tab switch succeeds. Any nonzero label id
        // makes the method return true.
        if (intent != null && intent.extras != null) {
            val labelId = intent.getLongExtra(ITEM_LABEL_ID, 0L)
            if (labelId != 0L) {
                launchTrigger = ""
                do {
                    if (moveToItemLabelFeed(labelId)) {
                        break
                    }
                    launchTrigger = ""
                    FeedActivity.start(this, false, labelId)
                } while (false)
                return true
            }
        }
        return false
    }


    //--------------------------------------------------------------------------------------------//

    private fun login() {
        LogUtil.d("login")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The push token is read from default preferences; only whether it exists is logged, never
        // its value.
        val token = prefs.getString("NOTIFICATION_TOKEN", null)
        LogUtil.d("fcm_login_token", (token != null).toString())

        // Cleared here, before the network task starts.
        firstLaunch = false
        //wait for first login
        ApiTask2(this, ApiTask.Failed.None, {
            ///////login process for first access ///////
            backend.usersToken()
            // These calls run in this order inside one background block. If one throws, the later
            // calls are skipped and the error goes to onFailure. The push token is sent only when
            // one is stored. The block's result is the shared user passed to onSuccess.
            backend.usersDailyInit()
            backend.usersMyProfile()

            //send fcm_token to api for push notification
            if (token != null) {
                backend.usersPushToken(token)
            }

            backend.user

        }).onSuccess {
            // The day is stamped only on success, so a later onResume on the same day takes the
            // reLogin path.
            loggingIn = false
            this.dailyStamp.stamp()

            // On the first status check with an outdated version, the upgrade screen opens instead
            // of the pager; it is passed true here and false in loginError. The profile icon loads
            // in both cases.
            if (StatusActivity.isFirst && !it.state.isLatest) {
                StatusActivity.start(
                        this, StatusActivity.Status.Upgrade,
                        getString(R.string.upgrade_caption),
                        getString(R.string.upgrade_description2),
                        getString(R.string.play_store_url), true
                )
            } else {
                initPager(it)
            }

            loadUrl(userIcon, it.profile.imageUrl)

        }.onFailure { err ->
            loggingIn = false
            loginError(err)
        }.execute()
    }

    /**
     * Repeats only the daily init, with no loading indicator. It needs initPager to have run,
     * because the success block uses the adapter.
     */
    private fun reLogin() {
        //wait for reLogin (no loading)
        ApiTask2(this, ApiTask.Failed.None, {
            ///////relogin process /////
            backend.usersDailyInit()

        }).onSuccess {
            // rebuild the pager when the tab count has changed
            val eventCount = adapter!!.eventCount
            // The pager is rebuilt only when the tab count differs. For example, 3 feed
            // categories, 2 poster labels and 4 item labels give 9; if the adapter reports 8
            // events, initPager runs again.
            val backendCount = backend.feedCategories.size + backend.posterLabels.size + backend.itemLabels.size
            if (eventCount != backendCount) {
                initPager(it)
            }
            loadUrl(userIcon, it.profile.imageUrl)

        }.onFailure { err ->
            loginError(err)
        }.execute()
        // Runs right away, without waiting for the daily init above to finish.
        showLiveStreamingInfo()
    }

    private fun loginError(err: Throwable?) {
        if (err is Backend.ServerException) {
            // Server status codes: 100 sends the user to login, 1 shows maintenance, and 2 forces
            // the upgrade screen. Other codes and non-server errors show a response error dialog.
            when (err.statusCode) {
                100 -> {
                    LoginActivity.start(this)
                }

                1 -> {
                    StatusActivity.start(this, StatusActivity.Status.Maintenance, "", "", "", false)
                }
                2 -> {
                    StatusActivity.start(
                            this, StatusActivity.Status.Upgrade,
                            getString(R.string.upgrade_caption),
                            getString(R.string.upgrade_description),
                            getString(R.string.play_store_url), false
                    )
                }

                else ->// network error, server error
                    DialogUtil.forResponse(this).errorMessage(err)
            }
        } else {// network error, server error
            DialogUtil.forResponse(this).errorMessage(err)
        }
    }

    private fun initPager(user: User) {
        // A new adapter is built on every call, so a rebuild from reLogin discards the old tabs.
        adapter = MainPagerAdapter(this, viewPager)
        if (adapter != null) {
            adapter?.searchButton = searchButton
            // Pointing the indicator at the dummy pager first drops its link to any earlier
            // adapter before it binds to the real pager.
            pagerIndicator.setViewPager(dummyPager)  // clear previous pager
            pagerIndicator.setViewPager(viewPager)
            pagerIndicator.colorCallback = adapter
            pagerIndicator.setOnPageChangeListener(adapter)
            pagerIndicator.notifyDataSetChanged()
            // The saved page is restored before the offscreen limit is set, and onPageSelected is
            // called directly so the adapter handles the starting page even when no page-change
            // event fires for it.
            viewPager.currentItem = adapter!!.getSavedPage()
            viewPager.offscreenPageLimit = 4
            adapter?.onPageSelected(viewPager.currentItem)
            hideDummyPager()
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer)
        if (fragment != null && fragment is DrawerFragment) {
            fragment.initView(user)
        }

        // When an intent was handled, the e-mail registration and verification checks are skipped
        // for this launch.
        showLiveStreamingInfo()
        // intent check
        if (intentResponse(intent)) {
            return
        }

        // An empty e-mail opens registration, and an unverified e-mail opens verification.
        if (user.profile.email == "") {
            MailAddressRegistrationActivity.start(this, MailAddressRegistrationActivity.MailAddressRegistrationState.MailAddressRegistration)
        } else if (!user.profile.isVerified) {
            MailAddressRegistrationActivity.start(this, MailAddressRegistrationActivity.MailAddressRegistrationState.MailAddressVerification)
        }
    }

    private fun hideDummyPager() {
        // Fades the placeholder pager from opaque to transparent over 500 ms after a 500 ms delay,
        // so it is gone about one second after the real pager is shown.
        val animator = ObjectAnimator.ofPropertyValuesHolder(
                dummyPager,
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        )
        animator.duration = 500
        animator.startDelay = 500
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Set to GONE on both end and cancel, so the dummy pager never stays on top of the
            // real one.
            override fun onAnimationEnd(animation: Animator) {
                dummyPager.visibility = View.GONE
            }
            override fun onAnimationCancel(animation: Animator) {
                dummyPager.visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the drawer toggle icon in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home button first; anything else goes to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }


    //--------------------------------------------------------------------------------------------//

    override fun selectMessageBox() {
        // Drawer callbacks close the drawer before opening their screen.
        closeDrawer()
        MessageBoxActivity.start(this)
    }

    override fun selectCheered() {
        closeDrawer()
        FeedActivity.start(this)
    }

    override fun selectFavorite() {
        closeDrawer()
        ArtistActivity.startFavorites(this)
    }

    override fun selectSupport() {
        closeDrawer()
        SupportListActivity.start(this)
    }

    override fun selectResults() {
        closeDrawer()
        CheerCountsActivity.start(this)
    }

    override fun selectProfile() {
        closeDrawer()
        EditActivity.start(this)
    }

    override fun selectEcPurchaseHistory() {
        closeDrawer()
        EcPurchaseHistoryActivity.start(this)
    }

    override fun selectPurchase() {
        closeDrawer()
        GPBLBillingActivity.start(this)
    }

    override fun selectInformation() {
        closeDrawer()
        startActivity(Intent(this, NotificationActivity::class.java))
    }

    override fun selectSetting() {
        closeDrawer()
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun search() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun closeDrawer() {
        // Closes the drawer.
        drawerLayout.closeDrawer(fragmentContainer)
    }

    fun moveToItemLabelFeed(labelId: Long): Boolean {
        // Can be called from outside, for example through getInstance. It returns false when there
        // is no real pager yet, when the label is not found (a negative position), or when the
        // position is past the last tab, so callers can fall back to opening FeedActivity.
        if (adapter == null) {
            LogUtil.e("onIntentReceive", "adapter is null.")
            return false
        }
        if (adapter is DummyPagerAdapter) {
            LogUtil.e("onIntentReceive", "adapter is dummy.")
            return false
        }
        val position = adapter?.findItemLabel(labelId) ?: 0
        if (position < 0) {
            return false
        }
        if (position >= adapter?.count ?: 0) {
            return false
        }
        viewPager.setCurrentItem(position, true)
        return true
    }


    /**
     * Same checks as moveToItemLabelFeed, looking up a category feed tab instead.
     */
    fun moveToCategoryFeed(categoryId: Long): Boolean {
        if (adapter == null) {
            LogUtil.e("onIntentReceive", "adapter is null.")
            return false
        }
        if (adapter is DummyPagerAdapter) {
            LogUtil.e("onIntentReceive", "adapter is dummy.")
            return false
        }
        val position = adapter?.findCategoryFeed(categoryId) ?: 0
        if (position < 0) {
            return false
        }
        if (position >= adapter?.count ?: 0) {
            return false
        }
        viewPager.setCurrentItem(position, true)
        return true
    }

    /**
     * Same checks as the label lookup, but a failure just leaves the current tab.
     */
    private fun moveToFavoriteFeed() {
        if (adapter == null) {
            LogUtil.e("onIntentReceive", "adapter is null.")
            return
        }
        if (adapter is DummyPagerAdapter) {
            LogUtil.e("onIntentReceive", "adapter is dummy.")
            return
        }
        val position = adapter?.getFavoritePosition() ?: -1
        if (position < 0) {
            return
        }
        if (position >= adapter?.count ?: 0) {
            return
        }
        viewPager.setCurrentItem(position, true)
    }

    /**
     * Same checks, jumping to the event tab when the adapter reports one.
     */
    fun moveToEventPage() {
        if (adapter == null) {
            LogUtil.e("onIntentReceive", "adapter is null.")
            return
        }
        if (adapter is DummyPagerAdapter) {
            LogUtil.e("onIntentReceive", "adapter is dummy.")
            return
        }
        val position = adapter?.getEventPagePosition() ?: -1
        if (position < 0) {
            return
        }
        if (position >= adapter?.count ?: 0) {
            return
        }
        viewPager.setCurrentItem(position, true)
    }


    /**
     * The lock on the activity is held only while the task is set up, not while it fetches.
     * Nothing is fetched when the drawer fragment is absent.
     */
    @Synchronized
    private fun showLiveStreamingInfo() {
        val drawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as DrawerFragment?
                ?: return
        ApiTask2(this, ApiTask.Failed.None, {
            Backend.sharedInstance(it).itemsStreamingInfo()
        }).onSuccess {
            // Three or more streams show the count, exactly one shows the poster's name, and none
            // hides the banner. An available bonus wraps whatever text is set, even while the
            // banner is hidden.
            if (it.streaming.count > 1) {
                cheerstText.text = getString(R.string.now_streaming_n, it.streaming.count)
                cheerstText.visibility = View.VISIBLE
            } else if (it.streaming.count > 0) {
                cheerstText.text = getString(R.string.now_streaming, it.streaming.posterName)
                cheerstText.visibility = View.VISIBLE
            } else {
                cheerstText.visibility = View.GONE
            }
            if (it.streaming.bonus.available) {
                cheerstText.text = getString(R.string.get_point_by_cheerst, cheerstText.text)
            }
        }.execute()
    }


    private fun loadUrl(image: ImageView, url: String) {
        // An empty URL hides the icon. Otherwise Glide loads a circle-cropped bitmap without
        // animation, showing the loading drawable while it loads and the not-found drawable on
        // error or a null model.
        if (url.isEmpty()) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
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
                    .into(image)
        }
    }

    companion object {

        /**
         * Key for the page index that onPause writes to default preferences.
         */
        private const val CURRENT_PAGE = "CURRENT_PAGE"

        /**
         * Extra key shared between restartOnItemLabelFeed and onBackToHome.
         */
        private const val ITEM_LABEL_ID = "ITEM_LABEL_ID"

        /**
         * Set in onCreate and cleared in onDestroy.
         */
        private var instance: MainActivity? = null
            set(value) {
                field = value
            }

        fun getInstance(): MainActivity? {
            return instance
        }

        /**
         * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought to the
         * front, the activities above it are closed, and the intent is delivered through
         * onNewIntent instead of building a new instance.
         */
        fun restart(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        }

        /**
         * Same restart, with a label id that onBackToHome reads when intentResponse processes the
         * intent.
         */
        fun restartOnItemLabelFeed(context: Context, labelId: Long) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra(ITEM_LABEL_ID, labelId)
            context.startActivity(intent)
        }
    }

}
