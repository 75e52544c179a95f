/*
 * Runs the overlay shown over a live stream: it reads an Item from the launching intent, asks the
 * backend to start streaming, and then keeps a CommentIO connection whose callbacks feed comments,
 * viewer updates, cheers, ranking messages and the disconnect into the screen. Viewer updates set
 * itemStatus (stand-by, live or done), and that status controls the cheer button, the left-time
 * label, bonus polling, the favorite prompt and playStreaming. The video itself belongs to
 * LiveVideoActivity.current, which this screen tells to play, mask, unmask and show still images.
 * Cheers go through CheerUtil, and their outcome comes back through cheeredProc, which either
 * commits the counts or rolls them back. The video only starts once itemsStartStreaming has
 * supplied appId and appToken and a viewer update has set the status to LiveStreaming.
 */
package jp.pelvira.cheerz.livestream

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Html
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.wefika.flowlayout.FlowLayout

import java.lang.reflect.InvocationTargetException

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.itempage.HeartView
import jp.pelvira.cheerz.itempage.NoCheerPopupFragment
import jp.pelvira.cheerz.lib.CommentIO
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.LiveComment
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.ViewerInfo
import jp.pelvira.cheerz.lib.views.HeartRaisingView
import jp.pelvira.cheerz.lib.views.LiveCheerView
import jp.pelvira.cheerz.lib.views.LiveCommentView
import jp.pelvira.cheerz.lib.views.LiveRankingView
import jp.pelvira.cheerz.models.Cheered
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.CheerUtil
import jp.pelvira.cheerz.utils.DatabaseHelper
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.CheerMeterView
import jp.pelvira.cheerz.views.CircleGaugeView
import jp.pelvira.cheerz.views.KeyboardDetectLayout
import jp.wasabeef.glide.transformations.BlurTransformation

import org.parceler.Parcels

/**
 * Also serves as the no-cheer popup's listener: after showRecoveryDialog opens the popup, the
 * popup calls back into onRecovery or onCancel, and each of those clears cheerUtil.isRecovering.
 */
class LiveStreamingActivity : AppCompatActivity(), NoCheerPopupFragment.OnRecoveryListener {
    /**
     * This single Item instance is changed in place throughout (poster, cheerCount, myCheerCount),
     * so every method reads the latest counts from it.
     */
    val item: Item by lazy {
        Parcels.unwrap<Item>(intent.getParcelableExtra(ITEM))
    }

    /**
     * appId and appToken stay null until itemsStartStreaming succeeds, and playStreaming skips the
     * video call while either one is null.
     */
    private var appId: String? = null
    private var appToken: String? = null
    /**
     * Stays null until initComment gets a comment URL. onStart and onStop reconnect and disconnect
     * it.
     */
    private var commentIO: CommentIO? = null
    private lateinit var authClient: TwitterAuthClient
    private lateinit var supplier: BonusSupplier
    /**
     * Set to true from onPause until onResume, so that showRecoveryDialog does not open a fragment
     * while the activity is paused.
     */
    private var cancelRecoveryDialog = false
    private var wasFavorite = false
    var keyboardShown = false
    var keyboardOpener: KeyboardOpener? = null
    /**
     * Set to true while the activity is stopped and after doneProc has run once. This keeps the
     * disconnect caused by onStop, or any second disconnect, from opening the done screen.
     */
    private var ignoreDisconnect = false
    private var leftTime = 0L
    /**
     * Stays null until the first viewer update arrives. Cheer-button visibility, playStreaming and
     * masking all check it against LiveStreaming.
     */
    var itemStatus: Item.Status? = null
    private var pusher: FavoritePusher? = null

    private val fullView: LinearLayout by Views.bind(this, R.id.full_view)
    val heartRaisingView: HeartRaisingView by Views.bind(this, R.id.heart_raising)
    private val commentsPanel: KeyboardDetectLayout by Views.bind(this, R.id.comments_panel)
    private val closeButton: View by Views.bind(this, R.id.close_button)
    private val reloadButton: View by Views.bind(this, R.id.reload_button)
    private val cheerCountText: TextView by Views.bind(this, R.id.cheer_count)
    private val viewerCountText: TextView by Views.bind(this, R.id.viewer_count)
    private val leftTimeText: TextView by Views.bind(this, R.id.left_time)
    val commentList: LiveCommentView by Views.bind(this, R.id.comment_list)
    val unmaskButton: View by Views.bind(this, R.id.unmask_button)
    private val cheerButton: View by Views.bind(this, R.id.cheer_button)
    private val cheerGauge: CircleGaugeView by Views.bind(this, R.id.cheer_gauge)
    val cheerLayout: View by Views.bind(this, R.id.cheer_button_layout)
    private val restCheerText: TextView by Views.bind(this, R.id.rest_cheer)
    private val maxCheerText: TextView by Views.bind(this, R.id.max_cheer)
    private val inputText: TextView by Views.bind(this, R.id.input_text)
    private val levelupLevel: TextView by Views.bind(this, R.id.levelup_level)
    private val levelupCheer: TextView by Views.bind(this, R.id.levelup_cheer)
    val levelupLayout: View by Views.bind(this, R.id.levelup_layout)
    val wholeButton: View by Views.bind(this, R.id.whole_button)
    val levelupClose: View by Views.bind(this, R.id.levelup_close)
    private val cheersCountFrame: View by Views.bind(this, R.id.cheers_count_frame)
    private val cheersCount: TextView by Views.bind(this, R.id.cheers_count)
    private val cheerMeter: CheerMeterView by Views.bind(this, R.id.cheer_meter)
    private val heartView: HeartView by Views.bind(this, R.id.heart_view)
    private val disconnectedPanel: View by Views.bind(this, R.id.disconnected_panel)
    private val refreshButton: View by Views.bind(this, R.id.refresh_button)
    private val profileButton: View by Views.bind(this, R.id.profile_button)
    private val guestProfileButton: View by Views.bind(this, R.id.profile_button1)
    val twitterBase: View by Views.bind(this, R.id.twitter_base)
    val twitterButton: ImageView by Views.bind(this, R.id.twitter_button)
    private val rankingMessage: LiveRankingView by Views.bind(this, R.id.ranking_message)
    val liveCheer: LiveCheerView by Views.bind(this, R.id.live_cheer)
    private val hideHeart: TextView by Views.bind(this, R.id.hide_heart)
    private val reportLayout: View by Views.bind(this, R.id.report_layout)
    private val reportImage: ImageView by Views.bind(this, R.id.report_image)
    private val reportName: TextView by Views.bind(this, R.id.report_name)
    private val reportComment: TextView by Views.bind(this, R.id.report_comment)
    private val reportClose: View by Views.bind(this, R.id.report_close)
    val reportButton: View by Views.bind(this, R.id.report_button)
    val reportedText: View by Views.bind(this, R.id.reported_text)
    val blockButton: TextView by Views.bind(this, R.id.block_button)
    val profileLayout: View by Views.bind(this, R.id.profile_layout)
    private val profileClose: View by Views.bind(this, R.id.profile_close)
    private val posterImage: ImageView by Views.bind(this, R.id.poster_image)
    private val posterImageBack: ImageView by Views.bind(this, R.id.poster_image_back)
    private val posterNameText: TextView by Views.bind(this, R.id.poster_name_text)
    private val posterRubyText: TextView by Views.bind(this, R.id.poster_ruby_text)
    private val unitNameLayout: FlowLayout by Views.bind(this, R.id.unit_name_layout)
    private val introductionText: TextView by Views.bind(this, R.id.introduction_text)
    private val favoriteLayout: View by Views.bind(this, R.id.profile_favorite_layout)
    private val favoriteButton: View by Views.bind(this, R.id.profile_favorite_button)
    val profileRaisingView: HeartRaisingView by Views.bind(this, R.id.profile_raising)
    val twitterIdLayout: View by Views.bind(this, R.id.twitter_id_layout)
    private val registerTwitterIdButton: View by Views.bind(this, R.id.register_twitter_id_button)
    private val cancelTwitterIdButton: TextView by Views.bind(this, R.id.cancel_twitter_id_button)

    /**
     * Built on first use by CheerUtilCreator with this activity. It holds the rest count, the
     * press state and the counters of the cheer batch in progress.
     */
    val cheerUtil: CheerUtil by lazy(CheerUtilCreator(this))
    private val heartRaiser = HeartRaiser()
    private val timer = HeartTimer()

    private var posterScreenName = ""
    /**
     * Cleared once the warning dialog for collaboration_status 3 has been shown, so that the
     * dialog appears only on the first tap.
     */
    private var firstCheer = true
    /**
     * True while the comment overlay is shown. showProfileButton shows the guest profile button
     * only while this is true.
     */
    private var masking = true

    companion object {
        private const val ITEM = "ITEM"
        /**
         * Request codes for the share intent and for the done screen. A result for REQUEST_DONE
         * makes onActivityResult finish this activity.
         */
        private const val SEND_REQUEST = 6245
        private const val REQUEST_DONE = 3345

        const val ID = "ID"
        /**
         * Result codes returned together with an ID extra when the user taps the poster name
         * (poster id) or a group chip (group id) in the profile panel.
         */
        const val RESULT_POSTER = Activity.RESULT_FIRST_USER
        const val RESULT_UNIT = Activity.RESULT_FIRST_USER + 1

        /**
         * Set in onCreate so that other code can reach the running instance.
         */
        var current: LiveStreamingActivity? = null

        /**
         * Wraps the item with Parceler under the ITEM key and starts the activity for a result.
         * The caller therefore gets RESULT_OK by default, or RESULT_POSTER or RESULT_UNIT after a
         * profile tap.
         */
        fun start(activity: Activity, item: Item, requestCode: Int) {
            val intent = Intent(activity, LiveStreamingActivity::class.java)
            intent.putExtra(ITEM, Parcels.wrap(item))
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Wires the listeners, sets the default result, and then sends two requests at the same time:
     * a feed refresh that only updates the poster, and itemsStartStreaming, which starts the
     * comment socket and supplies the video credentials.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_streaming)

        // From API 19, the content is laid out behind the status and navigation bars.
        // onWindowFocusChanged later pads the comment panel to make up for it.
        if (Build.VERSION.SDK_INT >= 19) {
            fullView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // RESULT_OK is the default result. It only changes when updateProfile sets RESULT_POSTER
        // or RESULT_UNIT before finishing.
        setResult(RESULT_OK)
        current = this

        // From API 28, the volume keys control the voice-call stream while this screen is in
        // front.
        if (Build.VERSION.SDK_INT >= 28) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
        }

        try {
            authClient = TwitterAuthClient()
        } catch (e: Exception) {
        }
        supplier = BonusSupplier()

        // An empty listener still makes the panel clickable, so taps on its background are
        // consumed and do not reach the views behind it.
        commentsPanel.setOnClickListener {
            // nop
        }
        closeButton.setOnClickListener { finish() }
        heartRaisingView.setOnClickListener { masking() }
        unmaskButton.setOnClickListener { unmasking() }
        reloadButton.setOnClickListener { reload(true) }
        refreshButton.setOnClickListener { reload(false) }
        profileLayout.setOnClickListener {
            // nop
        }
        profileButton.setOnClickListener { openProfile() }
        guestProfileButton.setOnClickListener { openProfile(false) }
        profileClose.setOnClickListener { closeProfile() }
        cancelTwitterIdButton.setOnClickListener { cancelTwitterId() }
        registerTwitterIdButton.setOnClickListener { authTwitterId() }
        // A selected button means the hearts are hidden. The label switches to the "show" text,
        // and checkEffects turns the heart and cheer effects off or on.
        hideHeart.setOnClickListener {
            hideHeart.isSelected = !hideHeart.isSelected
            if (hideHeart.isSelected) {
                hideHeart.setText(R.string.show_heart)
            } else {
                hideHeart.setText(R.string.hide_heart)
            }
            checkEffects()
        }
        // When isTicked is false, the tap cheers right away, except on the first tap for a stream
        // whose collaboration_status is 3. In that case, or when isTicked is true, the warning
        // dialog opens and firstCheer is cleared. For example, with status 3 the first tap only
        // shows the dialog and every later tap calls cheer(). When isTicked is true and firstCheer
        // is false, the tap does nothing here.
        cheerButton.setOnClickListener {
            if (! cheerUtil.isTicked) {
                if (! firstCheer) {
                    cheer()
                    return@setOnClickListener
                }

                val streaming = item.streaming
                if (streaming == null) {
                    cheer()
                    return@setOnClickListener
                }

                if (streaming.collaboration_status != 3) {
                    cheer()
                    return@setOnClickListener
                }
            }

            if (firstCheer) {
                item?.let {
                    it.streaming?.let { streaming ->
                        if (streaming.collaboration_status == 3) {
                            val posterName = item?.poster!!.name
                            cheerAlertDialog(posterName).show()
                            firstCheer = false
                        }
                    }
                }
            }
        }
        // Records the press time in cheerUtil and keeps isTicked true from ACTION_DOWN to
        // ACTION_UP. Returning false lets the view go on with its normal click handling.
        cheerButton.setOnTouchListener { view: View?, motionEvent: MotionEvent? ->
            if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                cheerUtil.setEventDownTime(motionEvent.eventTime)
                cheerUtil.isTicked = true
            } else if (motionEvent?.action == MotionEvent.ACTION_UP) {
                cheerUtil.isTicked = false
            }
            false
        }
        // Returns sendComment's result only for the send action. Other editor actions fall through
        // to the default handling.
        inputText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) sendComment() else false
        }
        // The cheer button and the guest profile button are hidden while the keyboard is up. When
        // the keyboard closes, only the cheer button comes back, and only while the stream is
        // live.
        commentsPanel.setOnKeyboardDetect { shown: Boolean ->
            keyboardShown = shown
            if (shown) {
                cheerLayout.visibility = View.GONE
                guestProfileButton.visibility = View.GONE
            } else if (itemStatus == Item.Status.LiveStreaming) {
                cheerLayout.visibility = View.VISIBLE
            }
            checkEffects()
        }
        cheerMeter.onTimeUpListener = CheerMeterHandler(this)
        // A selected button means later comments are also tweeted. Selecting it needs an active
        // Twitter session; without one, the tap opens the registration panel instead.
        twitterButton.setOnClickListener {
            if (twitterButton.isSelected) {
                twitterButton.isSelected = false
            } else {
                // 登録済みかどうか
                val session = TwitterCore.getInstance().sessionManager.activeSession
                if (session != null) {
                    twitterButton.isSelected = true
                } else {
                    registerTwitterId(Backend.sharedInstance(this).user)
                }
            }
        }

        // The button starts out selected only if a session already exists. Any exception while
        // reading the session leaves it unselected.
        try {
            twitterButton.isSelected = TwitterCore.getInstance().sessionManager.activeSession != null
        } catch (e: Exception) {
            twitterButton.isSelected = false
        }

        // Loads the stored blocked ids into commentList before the comment history and the socket
        // start adding entries. A failure is only logged.
        try {
            DatabaseHelper.sharedInstance().executeRead { db -> commentList.loadBlockedIds(db) }
        } catch (e: Exception) {
            LogUtil.d("DatabaseHelper.sharedInstance Failed")
        }
        // Tapping a Twitter entry shares the stream and tapping a Favorite entry favorites the
        // poster. Any other row, including the spacer header added in onResume, hides the overlay.
        commentList.setOnItemClickListener { _, _, i, _ ->
            when (val item = commentList.adapter.getItem(i)) {
                is LiveComment -> {
                    when (item.type) {
                        LiveComment.Type.Twitter -> tweet()
                        LiveComment.Type.Favorite -> favorite()
                        else -> unmasking()
                    }
                }
                else -> unmasking()
            }
        }
        // A long press opens the report panel only for LiveComment rows. initReport always returns
        // true, so the long press counts as handled.
        commentList.setOnItemLongClickListener { _, _, i, _ ->
            when (val item = commentList.adapter.getItem(i)) {
                is LiveComment -> initReport(item)
                else -> false
            }
        }

        // An item without streaming data closes the screen at once, before any request is sent.
        if (item.streaming == null) {
            finish()
        } else {
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).itemsFeed(FeedConf().one(item.itemId))
            }.onSuccess {
                // Only the poster is copied from the refreshed item, and only when the first
                // result has the same itemId. An empty result assigns the current poster back to
                // itself.
                val itemV = when {
                    it.isEmpty() -> item
                    item.itemId == it[0].itemId -> it[0]
                    else -> item
                }
                item.poster = itemV.poster
            }.execute()

            // Failures are silent here. On success, myUserId is set before loadMuteList and
            // initComment, because both of them read it to skip or block the user's own id.
            ApiTask2(this, ApiTask.Failed.None) { context ->
                Backend.sharedInstance(context).itemsStartStreaming(item.itemId)
            }.onSuccess {
                appId = it.agora.appId
                appToken = it.agora.appToken
                pusher = FavoritePusher(it.isFavorite)
                item.myCheerCount = it.myCheerCount
                posterScreenName = it.posterScreenName
                commentList.myUserId = it.myUserId
                loadMuteList()
                initComment(it.comments, it.commentUrl)
                wasFavorite = it.isFavorite
                LogUtil.d("itemsStartStreaming appId=$appId")
            }.execute()
        }

        // When the video screen reports completion, the disconnected panel with its refresh button
        // is shown. onDestroy removes this callback.
        LiveVideoActivity.current?.onComplete = {
            disconnectedPanel.visibility = View.VISIBLE
        }
    }

    fun hideProfileButton() {
        guestProfileButton.visibility = View.GONE
    }

    /**
     * With collaboration_status other than 3 and a video screen whose guestUid is 0, the button
     * stays as it is. In every other case it is shown only while the overlay is masking. For
     * example, status 3 with no guest still shows it, and having no video screen at all also shows
     * it.
     */
    fun showProfileButton() {
        val streaming = item.streaming
        if (streaming == null || streaming.collaboration_status != 3) {
            val current = LiveVideoActivity.current
            if (current != null && current.guestUid == 0) {
                return
            }
        }
        if (masking) {
            guestProfileButton.visibility = View.VISIBLE
        }
    }

    /**
     * Removes the completion callback so the video screen no longer reaches into this destroyed
     * activity, and stops the profile heart timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        LiveVideoActivity.current?.onComplete = null
        timer.deactivate()
    }

    /**
     * Keeps the screen on while the activity is visible and allows done handling again. Only an
     * existing CommentIO that is not connected is reconnected here; the first connect happens in
     * initComment.
     */
    override fun onStart() {
        super.onStart()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ignoreDisconnect = false
        if (commentIO == null || commentIO?.notConnected == true) {
            commentIO?.connect()
        }
    }

    /**
     * ignoreDisconnect is set before disconnecting, so the onDisconnect callback that follows does
     * not open the done screen.
     */
    override fun onStop() {
        super.onStop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ignoreDisconnect = true
        commentIO?.disconnect()
    }

    /**
     * Syncs the cheer counts from the backend user on every resume. The one-time list setup waits
     * 200 ms so that commentList.height is measured. A spacer header as tall as the list pushes
     * the first comments to the bottom. At a density of 3, the 10 and 97 dp paddings become 30 and
     * 291 px. The video is force-played 300 ms later.
     */
    override fun onResume() {
        super.onResume()
        cancelRecoveryDialog = false
        heartView.visibility = View.GONE
        resetRestCount(Backend.sharedInstance(this).user)
        if (!commentList.initialized) {
            commentList.postDelayed({
                if (!isFinishing) {
                    val paddingLeft = (10 * resources.displayMetrics.density).toInt()
                    val paddingRight = (97 * resources.displayMetrics.density).toInt()
                    val view = View(this)
                    view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commentList.height)
                    commentList.addHeaderView(view)
                    commentList.initialize(this, paddingLeft, paddingRight)
                }
            }, 200)
        }
        Handler().postDelayed({ playStreaming(true) }, 300)
    }

    /**
     * Stops the cheer meter timer and blocks the recovery popup until the next resume.
     */
    override fun onPause() {
        super.onPause()
        cheerMeter.disposeTimer()
        cancelRecoveryDialog = true
    }

    /**
     * After the popup's recovery, the counts are synced from the returned user, the meter is given
     * the new rest count, the recovering flag is cleared, the meter timer restarts, and the thanks
     * message is shown.
     */
    override fun onRecovery(user: User) {
        resetRestCount(user)
        cheerMeter.setRestCount(cheerUtil.restCount)
        cheerUtil.isRecovering = false
        cheerMeter.startTimer()
        ThanksMessageFragment.showMessage(this, item.poster)
    }

    override fun onCancel() {
        cheerUtil.isRecovering = false
        ThanksMessageFragment.showMessage(this, item.poster)
    }

    /**
     * A result from the done screen closes this activity, whatever its result code. Results for
     * the Twitter auth request code are passed to authClient so that the authorize callback in
     * authTwitterId runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_DONE) {
            finish()
        }

        if (authClient != null && requestCode == authClient.requestCode) {
            authClient.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back closes the open overlays one at a time in a fixed order: report, then profile, then the
     * Twitter id panel. It only leaves the screen when none of them is open.
     */
    override fun onBackPressed() {
        if (reportLayout.visibility == View.VISIBLE) {
            reportLayout.visibility = View.GONE
        } else if (profileLayout.visibility == View.VISIBLE) {
            closeProfile()
        } else if (twitterIdLayout.visibility == View.VISIBLE) {
            cancelTwitterId()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Shares the activity monitor with cheer() and the socket's cheer callback. It acts only when
     * the stream is live and the credentials are present. A guestUid of 0 hides the guest profile
     * button. With no video screen, showProfileButton applies its own rules.
     */
    @Synchronized
    fun playStreaming(force: Boolean) {
        if (item.streaming != null && itemStatus == Item.Status.LiveStreaming) {
            if (appId != null && appToken != null) {
                LiveVideoActivity.current?.playStreaming(appId!!, appToken!!, force)
                if (LiveVideoActivity.current != null &&
                        LiveVideoActivity.current!!.guestUid == 0) {
                    hideProfileButton()
                } else {
                    showProfileButton()
                }
            }
            LogUtil.d("playStreaming appId=$appId")
        }
    }

    /**
     * Hides the comment list and shows a loading dialog while the video is replayed. The finally
     * block makes sure the list and dialog are restored 500 ms later, even if playStreaming
     * throws.
     */
    fun reload(force: Boolean) {
        disconnectedPanel.visibility = View.GONE
        val dialog = DialogUtil.getInstance(this).showLoading()
        try {
            commentList.visibility = View.INVISIBLE
            playStreaming(force)
        } finally {
            commentList.postDelayed({
                if (!isFinishing) {
                    dialog?.dismiss()
                    commentList.visibility = View.VISIBLE
                }
            }, 500)
        }
    }

    /**
     * The rest count always comes from user.state.cheer. The gauge and its labels are only updated
     * when both levelRecord and nextRecord exist. For example, rec.cheer 30 and state.cheer 12
     * show the gauge at 12 of 30.
     */
    fun resetRestCount(user: User) {
        cheerUtil.restCount = user.state.cheer
        cheerMeter.resetView(user)
        user.levelRecord?.let { rec ->
            user.nextRecord?.let { next ->
                cheerGauge.max = rec.cheer
                cheerGauge.progress = user.state.cheer
                maxCheerText.text = getString(R.string.digit_3, rec.cheer)
                restCheerText.text = getString(R.string.digit_3, user.state.cheer)
            }
        }
    }

    /**
     * The history is added in reverse of the response order and then scrolled to the last entry.
     * The socket callbacks are attached before connect().
     */
    private fun initComment(comments: List<LiveComment>, commentUrl: String?) {
        for (comment in comments.reversed()) {
            commentList.addItem(comment)
        }
        commentList.scrollToLast()
        commentUrl?.let { url ->
            commentIO = CommentIO.createForCheerz(this, item.itemId, url)
                    .onComment {
                        // A comment flagged muted == 1 blocks its author before it is added,
                        // unless that author is already blocked or is the current user.
                        if (it.muted == 1 && !commentList.blocked(it.userId) && it.userId != commentList.myUserId) {
                            commentList.blockId(it.userId)
                        }
                        commentList.addItem(it)
                    }
                    .onViewer { viewerProc(it) }
                    .onCheer {
                        // `this` here is the activity, so this update of other viewers' cheers is
                        // serialized with cheer() and with the rollback in cheeredProc. The
                        // meter's lapse only resets when no local cheer batch is running.
                        synchronized(this) {
                            item.cheerCount += it.cheerCount
                            if (!cheerUtil.isWorking) {
                                cheerMeter.resetLapsed()
                            }
                        }
                    }
                    .onRankingMessage { rankingMessage.addMessage(it) }
                    .onDisconnect { doneProc() }
                    .connect()
        }
    }

    /**
     * Handles each viewer update. The update's cheer total replaces the local one only when no
     * local batch is running, so the user's own pending cheers are not overwritten. leftTime below
     * 0 means stand-by, 0 means done and disconnects, and a positive value means live.
     */
    private fun viewerProc(info: ViewerInfo) {
        viewerCountText.text = getString(R.string.digit_3, info.viewer)
        if (!cheerUtil.isWorking) {
            item.cheerCount = info.cheerCount
            displayCounts(item, 0)
        }

        // Must run on every update, because HeartRaiser needs consecutive totals to work out how
        // many hearts to add.
        heartRaiser.raise(info.cheerCount)
        if (info.leftTime < 0) {
            cheerLayout.visibility = View.GONE
            itemStatus = Item.Status.StandByStreaming
            leftTimeText.text = getString(R.string.left_time_none)
        } else if (info.leftTime == 0L) {
            itemStatus = Item.Status.DoneStreaming
            commentIO?.disconnect()
        } else {
            // While live, each update also advances the favorite prompt and the bonus timer and
            // refreshes the still image on the video screen.
            pusher?.push()
            itemStatus = Item.Status.LiveStreaming
            playStreaming(false)
            if (commentsPanel.keyboardShown) {
                cheerLayout.visibility = View.GONE
            } else {
                // The cheer button follows the video screen's mask visibility. It is visible when
                // there is no video screen.
                cheerLayout.visibility = LiveVideoActivity.current?.maskVisibility ?: View.VISIBLE
            }
            displayLeftTime(info.leftTime)
            val user = Backend.sharedInstance(this).user
            supplier.tick(user)
            LiveVideoActivity.current?.stillImage(info.imageUrl)
        }
    }

    /**
     * Runs only once: the flag stops repeated disconnects from opening the done screen twice. The
     * done screen's result comes back as REQUEST_DONE and closes this activity.
     */
    fun doneProc() {
        if (!ignoreDisconnect) {
            ignoreDisconnect = true
            DoneStreamingActivity.start(this, item.poster.posterId, wasFavorite, REQUEST_DONE)
        }
    }

    /**
     * Locks on inputText so the text is read and cleared in one step, which keeps a double send
     * from posting twice. Blank input sends nothing. It always returns true, so the send action is
     * always consumed.
     */
    private fun sendComment(): Boolean {
        synchronized(inputText) {
            val content = inputText.text.toString().trim()
            if (content.isNotEmpty()) {
                inputText.text = ""
                ApiTask2(this, ApiTask.Failed.Toast) { context ->
                    Backend.sharedInstance(context).itemsAddComment(item.itemId, content)
                }.onSuccess(CommentSentHandler(content, this)).execute()
            }
        }
        return true
    }

    fun tweetComment(comment: String) {
        val activeSession = TwitterCore.getInstance().sessionManager.activeSession ?: return
        ApiTask2(this, ApiTask.Failed.None) {
            val screenName = if (posterScreenName.isEmpty()) "" else " @$posterScreenName"
            val text = "${screenName}\n" +
                    "${item.shareUrl} #ちあスト #CHEERZ${categoryTag()}"
            val restLen = 140 - text.length
            val body = if (comment.length > restLen)
                comment.substring(0, restLen - 2) + "…" else
                comment
            val result = TwitterApiClient(activeSession)
                    .statusesService
                    .update(body + text, 0L, false, 0.0, 0.0, null, false, false, null)
            result.execute()
        }.onSuccess {
            if (!Backend.sharedInstance(this).user.profile.receivedTwitterBonus) {
                twitterBonus()
            }
        }.execute()
    }

    /**
     * Uses the first feed category whose id shares a bit with the poster's contentCategory. For
     * example, id 4 and category 6 give 4 and 6 = 4, which is a match. It returns the hashtag with
     * a leading space, or an empty string.
     */
    private fun categoryTag(): String {
        var category = Backend.sharedInstance(this).feedCategories.find {
            it.id.and(item.poster.contentCategory) != 0L
        }
        return category?.let { " ${it.hashtag}" } ?: ""
    }

    /**
     * Claims the Twitter bonus behind a loading dialog. Success shows a thank-you alert, and
     * failure shows a toast.
     */
    private fun twitterBonus()  {
        ApiTask2(this, ApiTask.Failed.Toast) { context ->
            Backend.sharedInstance(context).usersTwitterBonus()
        }.onSuccess {
            DialogUtil.getInstance(this).alert(
                    R.string.thank_you_register_twitter_id) {}
        }.withLoading().execute()
    }

    /**
     * Does nothing once the bonus has been received. With a session, only a close button is shown;
     * without one, a register button and cancel are shown. The keyboard is hidden and the focus
     * remembered, and the item id is saved to preferences.
     */
    fun registerTwitterId(user: User) {
        if (! user.profile.receivedTwitterBonus) {
            val session = TwitterCore.getInstance().sessionManager.activeSession
            if (session != null) {
                registerTwitterIdButton.visibility = View.GONE
                cancelTwitterIdButton.setText(R.string.close)
            } else {
                registerTwitterIdButton.visibility = View.VISIBLE
                cancelTwitterIdButton.setText(R.string.cancel)
            }
            twitterIdLayout.visibility = View.VISIBLE
            keyboardOpener = KeyboardOpener(currentFocus)
            IgnoreTwitterId(this).itemId = item.itemId
        }
    }

    /**
     * Closes the registration panel and reopens the keyboard if opening the panel had hidden it.
     */
    private fun cancelTwitterId() {
        twitterIdLayout.visibility = View.GONE
        keyboardOpener?.open()
    }

    /**
     * With an existing session, it closes at once and selects tweeting. Otherwise it starts
     * Twitter authorization, whose result arrives through onActivityResult. Failure leaves
     * tweeting unselected and the panel open.
     */
    private fun authTwitterId() {
        val session = TwitterCore.getInstance().sessionManager.activeSession
        if (session != null) {
            twitterButton.isSelected = true
            twitterIdLayout.visibility = View.GONE
            keyboardOpener?.open()
        } else {
            val callback = object : Callback<TwitterSession>() {
                override fun success(result: Result<TwitterSession>) {
                    twitterButton.isSelected = true
                    twitterIdLayout.visibility = View.GONE
                    keyboardOpener?.open()
                }

                override fun failure(exception: TwitterException) {
                    twitterButton.isSelected = false
                }
            }
            authClient.authorize(this, callback)
        }
    }

    /**
     * Converts milliseconds to minutes and seconds. For example, 754000 ms is 754 s, shown as 12
     * and 34. Minutes wrap at 60, so 3754000 ms is shown as 2 and 34.
     */
    private fun displayLeftTime(left: Long) {
        leftTime = left
        val second = (left / 1000).toInt()
        val min = second / 60
        leftTimeText.text = getString(R.string.left_time, min % 60, second % 60)
    }

    /**
     * Shows the overlay. The guest profile button appears for status 3, or when guestUid is not 0;
     * with no video screen, null != 0 is true, so it appears then too. The cheer button appears
     * only while live.
     */
    private fun masking() {
        commentsPanel.visibility = View.VISIBLE
        val streaming = item.streaming
        if ((streaming != null && streaming.collaboration_status == 3) || LiveVideoActivity.current?.guestUid != 0) {
            guestProfileButton.visibility = View.VISIBLE
        }
        if (itemStatus == Item.Status.LiveStreaming) {
            cheerLayout.visibility = View.VISIBLE
        }
        LiveVideoActivity.current?.masking()
        checkEffects()
        masking = true
    }

    /**
     * Hides the whole overlay. checkEffects then turns the effects off, because the comment panel
     * is now GONE.
     */
    private fun unmasking() {
        commentsPanel.visibility = View.GONE
        guestProfileButton.visibility = View.GONE
        cheerLayout.visibility = View.GONE
        LiveVideoActivity.current?.unmasking()
        checkEffects()
        masking = false
    }

    /**
     * count is how long the button has been held, as counted by cheerUtil.seconds. Under 2, it
     * cheers on every other tick (odd tickCount). From 2 on, it makes min(3, count-1) cheers per
     * call: 2 gives 1, 3 gives 2, and 4 or more gives 3.
     */
    fun cheerAccelerated() {
        var count = cheerUtil.seconds()
        if (count < 2) {
            if (cheerUtil.tickCount % 2 == 1) {
                cheer()
            }
        } else {
            count = Math.min(3, count - 1)
            for (i in 0 until count) {
                cheer()
            }
        }
    }

    /**
     * When no batch is running and no cheers are left, it opens the recovery popup instead of
     * cheering. A new batch is seeded with the user's totals and the next level's total, or with
     * total+1 when there is no next level. The heart animation plays only for cheers after the
     * first one in a batch.
     */
    @Synchronized
    private fun cheer() {
        if (!cheerUtil.isWorking && cheerUtil.isEmpty) {
            showRecoveryDialog()
        } else {
            val user = Backend.sharedInstance(this).user
            if (!cheerUtil.isWorking) {
                user.nextRecord?.let {
                    cheerUtil.setCounts(item.myCheerCount,
                            user.state.totalCheer, it.totalCheer)
                } ?: run {
                    cheerUtil.setCounts(item.myCheerCount,
                            user.state.totalCheer, user.state.totalCheer + 1)
                }
            }
            if (cheerUtil.isCheerable) {
                if (cheerUtil.isWorking) {
                    addAnimation()
                }
                cheerUtil.cheer(this, item)
                cheerMeter.setRestCount(cheerUtil.restCount)
                cheerGauge.progress = cheerUtil.restCount
                restCheerText.text = getString(R.string.digit_3, cheerUtil.restCount)
            }
            cheerMeter.setLevelUpCount(cheerUtil.levelUpCount)
        }

        // Turns the count label pink as soon as the user's own cheers plus the buffered ones are
        // above zero, before the server confirms anything.
        if (item.myCheerCount + cheerUtil.bufferedCount > 0) {
            cheerCountText.setTextColor(ContextCompat.getColor(this, R.color.cheerz_pink))
            cheerCountText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.feed_icon_cheer_pink_large, 0, 0, 0)
            cheerCountText.text = getString(R.string.my_cheer_count,
                    item.cheerCount, item.myCheerCount)
        }
    }

    /**
     * Handles a cheer result for this item only. On success, the count is committed. If the batch
     * has ended and the window has focus, it plays the count animation, then level-up (which takes
     * priority over the empty case), the recovery popup, or the thanks message. On error, the
     * user's and the item's counts are rolled back under the activity lock before the error is
     * shown.
     */
    fun cheeredProc(cheered: Cheered) {
        if (item.itemId == cheered.itemId) {
            ThanksMessageFragment.stockMessage(cheered.message, item.poster)

            if (cheered.error == null) {
                cheerMeter.resetLapsed()
                displayCounts(item, cheered.count)
                if (!cheerUtil.isWorking && hasWindowFocus()) {
                    val count = cheerUtil.getCheerCount(item)
                    var shown = false
                    if (count > 0) {
                        showCheerCount(count) {
                            ThanksMessageFragment.showMessage(this, item.poster)
                        }
                        shown = true
                    }
                    if (cheerUtil.isLevelUped) {
                        cheerUtil.cancel()
                        showLevelUped {
                            ThanksMessageFragment.showMessage(this, item.poster)
                        }
                    } else if (cheerUtil.isEmpty) {
                        cheerUtil.cancel()
                        showRecoveryDialog()
                    } else if (!shown) {
                        ThanksMessageFragment.showMessage(this, item.poster)
                    }
                    val user = Backend.sharedInstance(this).user
                    resetRestCount(user)
                }
            } else {
                synchronized(this) {
                    val user = Backend.sharedInstance(this).user
                    user.rollbackCheered(cheered.count)
                    item.incCheered(-cheered.count)

                    displayCounts(item, 0)
                    resetRestCount(user)
                }
                DialogUtil.forResponse(this).errorMessage(cheered.error)
            }
        }
    }

    /**
     * The heart view is made visible once and hides itself when its animation is over. Each call
     * adds three hearts with the values 1.0, 0.7 and 0.5.
     */
    private fun addAnimation() {
        if (heartView.visibility == View.GONE) {
            heartView.visibility = View.VISIBLE
            heartView.onOverListener = { heartView.visibility = View.GONE }
        }
        heartView.addAnimation(1.0f)
        heartView.addAnimation(0.7f)
        heartView.addAnimation(0.5f)
    }

    /**
     * isRecovering blocks a second popup until onRecovery or onCancel clears it. Nothing is shown
     * while finishing or paused.
     */
    private fun showRecoveryDialog() {
        if (!isFinishing && !cheerUtil.isRecovering && !cancelRecoveryDialog) {
            cheerUtil.isRecovering = true
            val fragment = NoCheerPopupFragment.newInstance()
            fragment.onRecoveryListener = this
            fragment.show(supportFragmentManager, "streaming")
        }
    }

    /**
     * Applies the delta to the item and then styles the label pink if the item counts as cheered,
     * or gray if not. Only a positive delta is broadcast through CheeredReceiver with the item id.
     */
    private fun displayCounts(item: Item?, count: Int) {
        if (item != null) {
            item.incCheered(count)
            if (item.isCheered) {
                cheerCountText.setTextColor(ContextCompat.getColor(this, R.color.cheerz_pink))
                cheerCountText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.feed_icon_cheer_pink_large, 0, 0, 0)
                cheerCountText.text = getString(R.string.my_cheer_count,
                        item.cheerCount, item.myCheerCount)
            } else {
                cheerCountText.setTextColor(0xFFC2C2C2.toInt())
                cheerCountText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.lib_feed_icon_cheer_gray, 0, 0, 0)
                cheerCountText.text = getString(R.string.digit_3, item.cheerCount)
            }
            if (count > 0) {
                CheeredReceiver.sendBroadcast(this, item.itemId, count)
            }
        }
    }

    /**
     * A single cheer scales from 0.3 to 0.6, and more than one scales from 0.6 to 1.0, fading out
     * over 1000 ms. `after` runs whether the animation ends or is cancelled. A count of 0 or less
     * shows nothing and never calls `after`.
     */
    private fun showCheerCount(count: Int, after: () -> Unit) {
        if (count > 0) {
            cheersCount.text = getString(R.string.digit_3, count)
            val from = if (count == 1) 0.3f else 0.6f
            val to = if (count == 1) 0.6f else 1.0f
            cheersCountFrame.visibility = View.VISIBLE
            val animator = ObjectAnimator.ofPropertyValuesHolder(cheersCountFrame,
                    PropertyValuesHolder.ofFloat("scaleX", from, to),
                    PropertyValuesHolder.ofFloat("scaleY", from, to),
                    PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)).setDuration(1000)
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    cheersCountFrame.visibility = View.GONE
                    after()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cheersCountFrame.visibility = View.GONE
                    after()
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            animator.start()
        }
    }

    /**
     * Shows the new level and its cheer count for 1 second and then runs `after`. If there is no
     * levelRecord, nothing is shown and `after` is not called.
     */
    private fun showLevelUped(after: () -> Unit) {
        val user = Backend.sharedInstance(this).user
        user.levelRecord?.let {
            levelupLevel.text = getString(R.string.digit_3, it.level)
            levelupCheer.text = getString(R.string.digit_3, it.cheer)
            levelupLayout.visibility = View.VISIBLE
            levelupLayout.postDelayed({
                levelupLayout.visibility = View.GONE
                after()
            }, 1000)
        }
    }

    /**
     * Only plain comments fill and open the panel; other types open nothing. The panel copies the
     * comment panel's padding from onWindowFocusChanged. The block button is hidden for users
     * already blocked and for the user's own comments, and a user id of 0 is never blocked.
     */
    private fun initReport(comment: LiveComment): Boolean {
        if (comment.type == LiveComment.Type.Comment) {
            loadCircleImage(reportImage, comment.imageUrl)
            reportName.text = comment.name
            reportComment.text = comment.comment
            reportClose.setOnClickListener { reportLayout.visibility = View.GONE }
            reportButton.setOnClickListener {
                DialogUtil.getInstance(this)
                        .confirm(R.string.report_confirm_live) {
                            ReportActivity.start(this, item.itemId, comment)
                        }
            }
            reportLayout.setOnClickListener {
                // 背景のタップを無効化
            }
            reportLayout.setPadding(0, commentsPanel.paddingTop, 0, commentsPanel.paddingBottom)
            reportedText.visibility = View.GONE
            reportButton.visibility = View.VISIBLE
            reportLayout.visibility = View.VISIBLE

            if (commentList.blocked(comment.userId) || comment.userId == commentList.myUserId) {
                blockButton.visibility = View.GONE
            } else {
                blockButton.setOnClickListener {
                    DialogUtil.getInstance(this)
                            .confirm(R.string.block_user_comment) {
                                if (comment.userId != 0L) {
                                    BlockClick(this, comment).onClick(blockButton)
                                    blockButton.visibility = View.GONE
                                }
                            }
                }
                blockButton.visibility = View.VISIBLE
                blockButton.text = getString(R.string.block_user_comment)
            }
        }
        return true
    }

    /**
     * Sends a plain-text ACTION_SEND intent without a chooser. Stand-by and live use the live
     * message, and every other status uses the general one. Every matching category hashtag is
     * added, unlike categoryTag, which uses only the first. A failure to start the intent shows an
     * error.
     */
    private fun tweet() {
        TrackUtil(this).event("ちあスト詳細", "Twitterシェア", "タップ", item.poster.posterId)
        var message = when (item.status) {
            Item.Status.StandByStreaming -> getString(R.string.share_message_live,
                    item.cheerCount, item.poster.name, item.shareUrl)
            Item.Status.LiveStreaming -> getString(R.string.share_message_live,
                    item.cheerCount, item.poster.name, item.shareUrl)
            else -> getString(R.string.share_message,
                    item.cheerCount, item.poster.name, item.shareUrl)
        }
        Backend.sharedInstance(this).feedCategories.asSequence().filter {
            it.id.and(item.poster.contentCategory) != 0L
        }.forEach {
            message += " ${it.hashtag}"
        }
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, message)
            startActivityForResult(intent, SEND_REQUEST)
        } catch (e: Exception) {
            DialogUtil.getInstance(this).errorMessage(R.string.err_activity_not_found)
        }
    }

    /**
     * Favorites the poster behind a loading dialog and shows a snackbar when it succeeds.
     */
    private fun favorite() {
        TrackUtil(this).event("ちあスト詳細", "お気に入り登録", "タップ", item.poster.posterId)
        ApiTask2(this, ApiTask.Failed.Alert) { context ->
            Backend.sharedInstance(context).postersFavoriteForce(item.poster.posterId)
        }.onSuccess {
            Snackbar.make(fullView, R.string.sent_favorite, Snackbar.LENGTH_LONG).show()
            commentList.clearZero()
        }.withLoading().execute()
    }

    /**
     * Without host, the profile request runs only when guestUid is not 0. The panel opens right
     * away, before the request returns, so it may still show earlier content until updateProfile
     * runs.
     */
    private fun openProfile(host: Boolean = true) {
        if (host) {
            // 配信者のプロフィールを表示
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).postersDetail(item.poster.posterId)
            }.onSuccess {
                updateProfile(it)
            }.execute()
        } else if (LiveVideoActivity.current?.guestUid != 0) {
            // コラボ相手のプロフィールを表示
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).postersDetail((LiveVideoActivity.current?.guestUid ?: 0).toLong())
            }.onSuccess {
                updateProfile(it)
            }.execute()
        }
        profileLayout.visibility = View.VISIBLE
    }

    /**
     * Also stops the heart timer that updateProfile started.
     */
    private fun closeProfile() {
        profileLayout.visibility = View.GONE
        timer.deactivate()
    }

    /**
     * The group chips are removed and rebuilt on every call, so they do not pile up. Tapping the
     * name or a chip returns that id to the caller and finishes. The heart timer adds a profile
     * heart every 300 ms while the panel is open.
     */
    private fun updateProfile(poster: Poster) {
        loadImage(posterImage, poster.imageUrl)
        loadBlurImage(posterImageBack, poster.imageUrl)
        posterNameText.text = poster.name
        posterRubyText.text = poster.ruby
        introductionText.text = poster.introduction
        posterNameText.setOnClickListener {
            val intent = Intent()
            intent.putExtra(ID, poster.posterId)
            setResult(RESULT_POSTER, intent)
            finish()
        }
        unitNameLayout.removeAllViews()
        for (group in poster.groups) {
            val view = (layoutInflater.inflate(R.layout.button_member, unitNameLayout, false) as TextView).also {
                it.text = group.name
                it.setOnClickListener {
                    val intent = Intent()
                    intent.putExtra(ID, group.groupId)
                    setResult(RESULT_UNIT, intent)
                    finish()
                }
            }
            unitNameLayout.addView(view)
        }
        favoriteLayout.visibility = View.VISIBLE
        favoriteButton.setOnClickListener {
            ApiTask2(this, ApiTask.Failed.Alert) { context ->
                Backend.sharedInstance(context).postersFavoriteForce(poster.posterId)
            }.onSuccess {
                Snackbar.make(fullView, R.string.sent_favorite, Snackbar.LENGTH_LONG).show()
            }.withLoading().execute()
        }
        profileRaisingView.horizontalOffset = 0.5f
        timer.activate()

        TrackUtil(this).screen("ちあスト配信プロフィール")
    }

    /**
     * The effects stay on only while the keyboard is hidden, the comment panel is visible and
     * hearts have not been hidden.
     */
    fun checkEffects() {
        if (keyboardShown || commentsPanel.visibility == View.GONE || hideHeart.isSelected) {
            heartRaisingView.disableEffects()
            liveCheer.disableEffects()
        } else {
            heartRaisingView.enableEffects()
            liveCheer.enableEffects()
        }
    }

    /**
     * Nothing loads once the activity is finishing. An empty URL sets the not-found image without
     * making any request.
     */
    private fun loadCircleImage(imageView: ImageView, url: String) {
        if (!isFinishing) {
            if (url.isNotEmpty()) {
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
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }

    private fun loadBlurImage(imageView: ImageView, url: String) {
        if (!isFinishing) {
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                        .transform(BlurTransformation())
                Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }

    private fun loadImage(imageView: ImageView, url: String) {
        if (!isFinishing) {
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
    }

    /**
     * Asks for the bars to be drawn behind the content and set transparent through reflection. If
     * the field or the methods are missing, it falls back to translucent flags. Access and
     * invocation errors are only logged.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            window.attributes.systemUiVisibility = window.attributes.systemUiVisibility or (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            try {
                val drawsSystemBarBackgrounds = WindowManager.LayoutParams::class.java.getField("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS")
                val statusBarColor = Window::class.java.getDeclaredMethod("setStatusBarColor", Int::class.javaPrimitiveType)
                val navigationBarColor = Window::class.java.getDeclaredMethod("setNavigationBarColor", Int::class.javaPrimitiveType)
                window.addFlags(drawsSystemBarBackgrounds.getInt(null))
                statusBarColor.invoke(window, Color.TRANSPARENT)
                navigationBarColor.invoke(window, Color.TRANSPARENT)
            } catch (e: NoSuchFieldException) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                LogUtil.w("LiveActivity", "NoSuchFieldException while setting up transparent bars")
            } catch (e: NoSuchMethodException) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                LogUtil.w("LiveActivity", "NoSuchMethodException while setting up transparent bars")
            }
        } catch (e: IllegalAccessException) {
            LogUtil.w("LiveActivity", "IllegalAccessException while setting up transparent bars")
        } catch (e: IllegalArgumentException) {
            LogUtil.w("LiveActivity", "IllegalArgumentException while setting up transparent bars")
        } catch (e: InvocationTargetException) {
            LogUtil.w("LiveActivity", "InvocationTargetException while setting up transparent bars")
        }
    }

    /**
     * Runs only while both paddings are still 0, which in practice means once. Example: a panel of
     * 1920 px with a visible frame from 72 to 1800 gives 1728 < 1920, so the padding becomes 72 at
     * the top and 120 at the bottom, and the cheer layout is raised by 120. When the panel fits
     * and top is 0, a 25 dp top padding is used.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && commentsPanel.paddingTop == 0 && commentsPanel.paddingBottom == 0) {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val freeHeight = commentsPanel.height
            if (freeHeight > rect.bottom - rect.top) {
                commentsPanel.setPadding(0, rect.top, 0, freeHeight - rect.bottom)
            } else if (rect.top == 0) {
                commentsPanel.setPadding(0, (25 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            if (freeHeight > rect.bottom) {
                val param = cheerLayout.layoutParams as FrameLayout.LayoutParams
                param.bottomMargin += freeHeight - rect.bottom
                cheerLayout.layoutParams = param
            }
        }
    }

    /**
     * activate is idempotent while a timer exists, and deactivate can be called again safely. Both
     * lock on this object.
     */
    inner class HeartTimer {
        private var timer: IntervalTimer? = null
        val activity: LiveStreamingActivity get() = this@LiveStreamingActivity

        @Synchronized
        fun activate() {
            if (timer == null) timer = IntervalTimer(300) {
                profileRaisingView.addHeart(1500L)
            }
        }

        @Synchronized
        fun deactivate() {
            timer?.dispose()
            timer = null
        }
    }

    /**
     * tick runs on every live viewer update. The first tick records the start time and posts the
     * bonus message. Once more than 30000 ms have passed and no request is running, it claims the
     * bonus. onFinish resets startAt, so claims are at least 30 s after the previous one ended. A
     * failure sets bonusCount to 0.
     */
    inner class BonusSupplier {
        var startAt = 0L
        var busy = false

        val context: Activity
            get() {
                return this@LiveStreamingActivity
            }
        val activity: LiveStreamingActivity get() = this@LiveStreamingActivity

        @Synchronized
        fun tick(user: User) {
            if (user.streaming.bonus.available) {
                val now = System.currentTimeMillis()
                when {
                    startAt == 0L -> {
                        startAt = now
                        commentList.addMessage(getString(R.string.get_point_by_cheerst2,
                                user.streaming.bonus.point))
                    }
                    startAt + 1000 * 30 < now -> if (!busy) {
                        busy = true
                        ApiTask2<User>(context, ApiTask.Failed.None) {
                            Backend.sharedInstance(it).itemsStreamingBonus()
                        }.onSuccess(BonusSupplierTickShowMessage(this)).onFailure {
                            cheerUtil.bonusCount = 0
                        }.onFinish {
                            startAt = System.currentTimeMillis()
                            busy = false
                        }.execute()
                    }
                }
            }
        }
    }

    /**
     * Counted only on live viewer updates. The first push records the time. After more than 180000
     * ms, the favorite prompt is added to the comments exactly once. Nothing happens if the user
     * had already favorited the poster when the stream started.
     */
    private inner class FavoritePusher(private var favorited: Boolean) {
        private var start = 0L

        @Synchronized
        fun push() {
            if (!favorited) {
                // お気に入り登録の案内をする
                val now = System.currentTimeMillis()
                if (start == 0L) {
                    start = now
                } else if (start + 1000 * 60 * 3 < now) {
                    favorited = true
                    commentList.addFavorite(item.poster.name)
                }
            }
        }
    }

    /**
     * The first call with lastCheerCount 0 only stores a baseline. Each later jump is scaled down:
     * under 10 stays as it is, 10 to 49 becomes 10+(d-10)/2 (30 gives 20), 50 to 89 becomes
     * 30+(d-30)/3 (60 gives 40), and 90 or more gives 50. The hearts are spread over one second,
     * so 4 hearts come at 0, 250, 500 and 750 ms. A drop adds no hearts.
     */
    private inner class HeartRaiser {
        private var lastCheerCount = 0

        fun raise(cheerCount: Int) {
            if (lastCheerCount > 0) {
                var count = cheerCount - lastCheerCount
                if (count >= 10) {
                    if (count < 50) {
                        count = 10 + (count - 10) / 2
                    } else if (count < 90) {
                        count = 30 + (count - 30) / 3
                    } else {
                        count = 50
                    }
                }

                for (i in 0 until count) {
                    heartRaisingView.addHeart(i * 1000L / count)
                }
            }
            lastCheerCount = cheerCount
        }
    }

    /**
     * The poster name is HTML-escaped before being inserted into the HTML message, so any markup
     * in the name shows as text. While being created, the dialog also shows or hides the
     * activity's guest profile button depending on collaboration_status 3.
     */
    inner class cheerAlertDialog(private val posterName: String): Dialog(this@LiveStreamingActivity) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Titleなしに変更
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Xmlファイルより、レイアウトを設定
            setContentView(R.layout.dialog_cheer_warning)
            val messageTxt = findViewById<TextView>(R.id.alert_txt)
            val alertBtn = findViewById<TextView>(R.id.alert_btn)

            messageTxt.text = Html.fromHtml(getString(R.string.live_collaboration_warning, TextUtils.htmlEncode(posterName)))

            alertBtn.setOnClickListener {
                dismiss()
            }

            // プロフィールボタンを表示
            item?.let {
                it.streaming?.let { streaming ->
                    if (streaming.collaboration_status == 3) {
                        guestProfileButton.visibility = View.VISIBLE
                        return
                    }
                }
            }
            guestProfileButton.visibility = View.GONE
        }
    }

    /**
     * Hides the keyboard for the focused view when created and remembers whether it did so. open()
     * shows the keyboard again for that same view. With no focused view, both steps do nothing.
     */
    inner class KeyboardOpener(private val focused: View?) {
        val hidden: Boolean

        init {
            if (focused == null) {
                hidden = false
            } else {
                val inputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
                hidden = true
            }
        }

        fun open() {
            if (hidden && focused != null) {
                val inputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Keeps a single item id in the default shared preferences, which reads as 0 when it was never
     * stored. The setter writes in the background with apply().
     */
    class IgnoreTwitterId(private val context: Context) {
        val IGNORE_TWITTER_ID = "IGNORE_TWITTER_ID"

        var itemId: Long
            get() {
                return PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong(IGNORE_TWITTER_ID, 0)
            }
            set(value) {
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putLong(IGNORE_TWITTER_ID, value)
                editor.apply()
            }
    }

    /**
     * The user id is captured before the requests start. A user token is fetched first and then
     * used to load the mute list, and every listed user is blocked in commentList. A failure to
     * get the token is only logged.
     */
    private fun loadMuteList() {
        val posterId = item.poster.posterId
        val myId = commentList.myUserId
        ApiTask2(this, ApiTask.Failed.None) {
            Backend.sharedInstance(this).usersToken()
        }.onSuccess {
            IO.instance(this).mute().load(myId, posterId, it.token)
                    .onSuccess { ml ->
                        ml.users.forEach { user ->
                            commentList.blockId(user)
                        }
                    }.execute()
        }.onFailure {
            LogUtil.d("Mute populate failed.")
        }.execute()
    }
}
