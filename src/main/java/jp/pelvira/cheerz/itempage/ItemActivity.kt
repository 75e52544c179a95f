/*
 * Shows a swipeable pager with one page per item, where the user can cheer the current poster,
 * play a voice unlocked by cheering, watch streams, share, and open support or EC pages. onCreate
 * unpacks the item list from the intent and wires the listeners, and initAtResume builds the pager
 * adapter on the first resume or after a support page sets forceUpdate. Each page change runs
 * onPageSelected, which applies that item to the header, cheer panel, popups and tutorial. Cheers
 * go through cheer into cheerUtil, and its results return to cheeredProc, which updates counts,
 * shows level-up, recovery or thanks popups, or rolls back on error. The recovery countdown lives
 * in CheerPanel's timer, which onPause stops and resume restarts through resetRestCount.
 */
package jp.pelvira.cheerz.itempage

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.RequestActivity
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.info.BeforeSupporterActivity
import jp.pelvira.cheerz.info.InformationActivity
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.livestream.LiveStreamingActivity
import jp.pelvira.cheerz.livestream.LiveVideoActivity
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.models.Cheered
import jp.pelvira.cheerz.models.LevelTable
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.notice.ReminderReceiver
import jp.pelvira.cheerz.utils.CheerUtil
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.PopupAnimator
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.TutorialUtil
import jp.pelvira.cheerz.utils.VideoReward
import jp.pelvira.cheerz.utils.VoicePlayer
import jp.pelvira.cheerz.utils.ZappingCache
import jp.pelvira.cheerz.views.BalloonView
import jp.pelvira.cheerz.views.CircleGaugeView
import jp.pelvira.cheerz.views.GaugeButton

import org.parceler.Parcels

/**
 * アイテム詳細
 */
class ItemActivity : AppCompatActivity()
        , NoCheerPopupFragment.OnRecoveryListener
        , ItemViewPager.SwipeCallback {
    private val rootLayout by bind<View>(this, R.id.root_layout)
    private val closeButton by bind<View>(this, R.id.close_button)
    private val viewPager by bind<ItemViewPager>(this, R.id.view_pager)

    // Groups the poster image, name, cheer count and live-stream labels at the top of the page.
    // show is called for each page, and updateCountText is called after every count change.
    private val header = Header(this)
    private inner class Header(val activity: Activity) {
        private val image by bind<ImageView>(activity, R.id.poster_image)
        private val name by bind<TextView>(activity, R.id.name_text)
        private val unit by bind<TextView>(activity, R.id.unit_name)
        private val cheerCountText by bind<TextView>(activity, R.id.cheer_count)
        private val streamingFrame by bind<View>(activity, R.id.live_frame)
        private val playingTimeText by bind<TextView>(activity, R.id.live_time)
        private val audienceCountText by bind<TextView>(activity, R.id.live_count)

        fun show(poster: Poster) {
            loadCircleImage(this.image, this@ItemActivity, poster.imageUrl)
            this.name.text = poster.name
            this.unit.text = poster.groupCaption
            // The listener is replaced on every page change, so a tap on the name always opens the
            // artist page of the poster being shown.
            this.name.setOnClickListener(HeaderNameListener(this@Header, poster))
        }

        // When myCount is above 0, both totals are shown in pink with the pink icon. At 0 or
        // below, only the total is shown, in gray. Callers from cheer pass counts that already
        // include cheers buffered in cheerUtil.
        fun updateCountText(cheerCount: Int, myCount: Int) {
            if (myCount > 0) {
                this.cheerCountText.text = this.activity.getString(R.string.my_cheer_count, cheerCount, myCount)
                this.cheerCountText.setTextColor(
                        ContextCompat.getColor(this.activity, R.color.cheerz_pink))
                this.cheerCountText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icon_cheer_pink_13_13, 0, 0, 0)
            } else {
                this.cheerCountText.text = this.activity.getString(R.string.digit_3, cheerCount)
                this.cheerCountText.setTextColor(
                        ContextCompat.getColor(this.activity, R.color.gray))
                this.cheerCountText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icon_cheer_gray_13_13, 0, 0, 0)
            }
        }

        // A null streaming hides the whole live frame. Otherwise the viewer count is shown, and
        // the elapsed and total time appear only when playing is true, which onPageSelected passes
        // for LiveStreaming items.
        fun updateStream(streaming: Item.Streaming?, playing: Boolean) {
            if (streaming == null) { // 視聴数、再生時間を消す
                this.streamingFrame.visibility = View.GONE
            } else { // 視聴数、再生時間の更新
                this.streamingFrame.visibility = View.VISIBLE
                this.audienceCountText.text = getString(R.string.digit_3, streaming.viewerCount)
                if (playing) {
                    this.playingTimeText.visibility = View.VISIBLE
                    // Elapsed time is the current time minus startTime, in milliseconds. For
                    // example, 125000 ms elapsed of a 600000 ms duration shows 2:05 and 10:00
                    // through n_per_m.
                    val time = System.currentTimeMillis()
                    this.playingTimeText.text = getString(R.string.n_per_m, getTime(time - streaming.startTime), getTime(streaming.duration))
                } else {
                    this.playingTimeText.visibility = View.GONE
                }
            }
        }

        // Truncates to whole seconds: 61999 ms gives 61 s, so 1 and 1 are passed to m_ss.
        // CheerPanel.getTime rounds up instead.
        private fun getTime(time: Long): String {
            val secTime = time / 1000
            return getString(R.string.m_ss, secTime / 60, secTime % 60)
        }

        /**
         * アイコン画像ロード
         */
        fun loadCircleImage(imageView: ImageView, activity: Activity, url: String) {
            // Nothing is loaded while the activity is finishing. An empty url sets the not-found
            // image directly without calling Glide. The placeholder, error and fallback drawables
            // cover the loading and failure states of a real url.
            if (!activity.isFinishing) {
                if (url.isNotEmpty()) {
                    val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading_circle)
                            .error(R.drawable.lib_card_notfound_circle)
                            .fallback(R.drawable.lib_card_notfound_circle)
                            .dontAnimate().fitCenter()
                            .circleCrop()

                    Glide.with(activity).asBitmap().load(url)
                            .apply(options)
                            .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }
    }

    // Shows how many cheers just landed, as a one-second grow-and-fade. isSwipable blocks paging
    // until hidden is true again.
    private val cheersCount = CheersCount(this)
    inner class CheersCount(val activity: ItemActivity) {
        val layout by bind<View>(activity, R.id.cheers_count_frame)
        private val countText by bind<TextView>(activity, R.id.cheers_count)

        fun show(count: Int) {
            this.countText.text = getString(R.string.digit_3, count)
            // A single cheer grows from 0.3 to 0.6 scale, and any other count grows from 0.6 to
            // 1.0, so larger bursts appear larger. Alpha always fades from 1 to 0.
            val pre = if (count == 1) 0.3f else 0.6f
            val post = if (count == 1) 0.6f else 1.0f
            this.layout.visibility = View.VISIBLE
            ObjectAnimator.ofPropertyValuesHolder(this.layout,
                    PropertyValuesHolder.ofFloat("scaleX", pre, post),
                    PropertyValuesHolder.ofFloat("scaleY", pre, post),
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0f))
                    .setDuration(1000)
                    .apply {
                        // CheersCountListener receives the animation events. hidden reports true
                        // only once layout is GONE again, and show sets it to VISIBLE.
                        addListener(CheersCountListener(this@CheersCount))
                        start()
                    }
        }

        val hidden: Boolean
            get() = this.layout.visibility == View.GONE
    }

    private var videoReward: VideoReward? = null
    private val levelup = Levelup(this)
    // Holds two level-up screens: the plain panel, and a tutorial panel with scroll buttons and a
    // back button.
    inner class Levelup(activity: Activity) {
        val layout by bind<View>(activity, R.id.levelup_layout)
        private val levelText by bind<TextView>(activity, R.id.levelup_level)
        private val cheerText by bind<TextView>(activity, R.id.levelup_cheer)
        val closeButton by bind<View>(activity, R.id.levelup_close)

        val layout2 by bind<View>(activity, R.id.tutorial_levelup_layout)
        val scroll by bind<ScrollView>(activity, R.id.tutorial_scroll)
        val scrollButton1 by bind<View>(activity, R.id.scroll_button_1)
        private val scrollButton2 by bind<View>(activity, R.id.scroll_button_2)
        private val backButton by bind<View>(activity, R.id.back_to_cheerz)

        fun show(level: LevelTable.Record, afterProc: () -> Unit) {
            this.levelText.text = getString(R.string.digit_3, level.level)
            this.cheerText.text = getString(R.string.digit_3, level.cheer)

            // The tutorial panel is used only when TutorialUtil reports no earlier level-up and
            // the new level is 1 or 2, and its back button then carries afterProc. Otherwise the
            // plain panel shows, and LevelupDelayed receives afterProc after one second.
            if (!TutorialUtil.isAlreadyLevelUp(this@ItemActivity) && level.level <= 2) {
                this.layout2.visibility = View.VISIBLE
                this.scrollButton1.setOnClickListener(LevelupScrollListener1(this))
                this.scrollButton2.setOnClickListener(LevelupScrollListener2(this))
                this.backButton.setOnClickListener(LevelupBackListener(this, this@ItemActivity, afterProc))
            } else {
                this.layout.visibility = View.VISIBLE
                this.layout.postDelayed(LevelupDelayed(this, afterProc), 1000L)
            }
        }
    }

    private val heartView by bind<HeartView>(this, R.id.heart_view)

    private val upper_panel by bind<View>(this, R.id.upper_panel)
    /** 音声概要表示 UI */
    private val voiceInfo by bind<VoiceInfoView>(this, R.id.voice_info)
    /** 音声再生中の吹き出し UI */
    private val voiceBalloon by bind<BalloonView>(this, R.id.voice_balloon)

    // Bottom panel holding the cheer button, the remaining-cheer gauge, the recovery countdown,
    // the cheers-to-next-level text, the voice gauge and the live button.
    private val cheerPanel = CheerPanel(this)
    internal inner class CheerPanel(private val context: Activity) {

        val layout by bind<View>(context, R.id.cheer_panel)
        private val restCheerText by bind<TextView>(context, R.id.rest_cheer)
        private val maxCheerText by bind<TextView>(context, R.id.max_cheer)
        val cheerButton by bind<View>(context, R.id.cheer_button)
        private val cheerGauge by bind<CircleGaugeView>(context, R.id.cheer_gauge)
        private val recoveryTime by bind<TextView>(context, R.id.recovery_time)
        private val levelupText by bind<TextView>(context, R.id.levelup_count)

        // 音声
        val voice = Gauge(context, R.id.frame_voice, R.id.gauge_voice, R.id.count_voice)

        val liveButton by bind<View>(context, R.id.live_button)

        // hasVoice decides whether the voice gauge is shown at all. duration is the voice length
        // in milliseconds, shown as the button caption once the gauge is full.
        private var hasVoice = false
        var duration = 0

        // Only one recovery timer is kept. displayRecoveryTime(0) disposes the old timer before
        // creating a new one, and the time-up branch disposes it and clears the field.
        var timer: IntervalTimer? = null

        /**
         * タイムアップ通知
         */
        var onTimeUpListener: (() -> Unit)? = null

        /**
         * カウントを表示する
         */
        fun restCount(count: Int) {
            // Updates only the gauge value and the number. The gauge maximum comes from
            // resetCheerCount.
            this.cheerGauge.progress = count
            this.restCheerText.text = getString(R.string.digit_3, count)
        }

        // Takes the gauge value from the user's state and the maximum from the level record. The
        // level-up text is the gap to the next record: for example, a next totalCheer of 150 minus
        // a current 120 gives 30. A missing level or next record leaves the old text in place.
        fun resetCheerCount(user: User) {
            val level = user.levelRecord
            val next = user.nextRecord
            this.cheerGauge.progress = user.state.cheer
            this.restCheerText.text = getString(R.string.digit_3, user.state.cheer)
            if (level != null) {
                this.cheerGauge.max = level.cheer
                this.maxCheerText.text = getString(R.string.max_cheer, level.cheer)
            }
            if (next != null) {
                this.levelupText.text = getString(R.string.n_cheer, next.totalCheer - user.state.totalCheer)
            }
            displayRecoveryTime(0) // 回復タイマーを起動し直す
        }

        fun setState(item: Item) {
            // setupVoice runs first so that the voice button's max and listener match the new item
            // before any showPanel call reads them.
            setupVoice(item)
            this.duration = item.voice?.duration ?: 0
        }

        fun setupVoice(item: Item) {
            // A voice counts here only when the item has one and it is not the limited kind.
            // Otherwise showPanel hides the voice gauge.
            this.hasVoice = item.hasVoice && !item.hasLimitedVoice
            // Without voice data the gauge maximum falls back to 100. isAlwaysMax is set for
            // supporter-limited items that the user already supports.
            this.voice.button.max = item.voice?.limitCount ?: 100
            this.voice.button.isAlwaysMax = item.supported && item.supporterLimited
            this.voice.button.setOnClickListener(CheerPanelVoiceClick(this, item))
        }

        fun levelupCount(count: Int) {
            this.levelupText.text = getString(R.string.n_cheer, count)
        }

        /**
         * 音声ボタンとカウンター表示を更新
         */
        fun showPanel(count: Int) {
            showPanel(count, false)
        }
        // force is true only when called from showButtons for non-streaming items. The public
        // overload refreshes the contents and leaves the panel's visibility alone.
        private fun showPanel(count: Int, force: Boolean) {

            if (this.layout.visibility != View.VISIBLE && force) {
                this.layout.visibility = View.VISIBLE
            }

            if (this.hasVoice) {
                this.voice.show(count)
                // The caption stays empty until the count fills the gauge, and then shows the
                // voice length. For example, a 61001 ms voice reads 1:02.
                if (this.voice.button.progress < this.voice.button.max) {
                    this.voice.button.caption = ""
                } else {
                    this.voice.button.caption = getTime(this.duration)
                }
            } else {
                this.voice.hide()
            }
        }

        /**
         * パネルを非表示にする
         */
        fun hidePanel() {
            if (this.layout.visibility != View.GONE) {
                this.layout.visibility = View.GONE
            }
        }

        /**
         * パネルを表示する
         */
        fun showPanel() {
            if (this.layout.visibility != View.VISIBLE) {
                this.layout.visibility = View.VISIBLE
            }
        }

        private fun showLiveButton() {
            if (this.liveButton.visibility != View.VISIBLE) {
                this.liveButton.visibility = View.VISIBLE
            }
        }

        private fun hideLiveButton() {
            if (this.liveButton.visibility != View.GONE) {
                this.liveButton.visibility = View.GONE
            }
        }

        fun showButtons(item: Item) {
            // Streaming items hide the cheer panel and show the live button only while live or on
            // standby. All other items get the panel forced visible and the live button hidden.
            if (item.streaming == null) {
                this.showPanel(item.myCheerCount, true)
                this.hideLiveButton()
            } else {
                this@ItemActivity.cheerPanel.hidePanel()
                when (item.status) {
                    Item.Status.LiveStreaming, Item.Status.StandByStreaming -> this.showLiveButton()
                    else -> this.hideLiveButton()
                }
            }
        }

        /**
         * カウント回復タイマーを起動する
         */
        fun startTimer() {
            displayRecoveryTime(0)
        }

        fun resetLapsed() {
            this.timer?.resetLapsed()
        }

        /**
         * カウンター回復タイマーを停止する
         */
        fun disposeTimer() {
            this.timer?.dispose()
        }

        /**
         * カウンター回復の残り時間を表示する
         */
        fun displayRecoveryTime(lapsed: Int) {
            // A lapsed of 0 means restart: the old timer is disposed and a new 500 ms
            // IntervalTimer is created with RecoveryTimeTick. Any other value is milliseconds
            // added to the user's stored recoveryTime before the remaining time is computed.
            if (lapsed == 0) {
                this.timer?.dispose()
                this.timer = IntervalTimer(500, RecoveryTimeTick(this))
            } else {
                val backend = Backend.sharedInstance(this.context)
                val level = backend.user.levelRecord
                // rest is in seconds. With recoveryTime 0 and lapsed 30000 it is 1200 - 30 = 1170,
                // which is passed to h_mm as 19 and 30.
                val rest = 1200 - ((backend.user.state.recoveryTime + lapsed) / 1000)
                // The countdown is shown only when a level record exists and the cheer count
                // differs from that level's maximum. A full counter, or a missing level record,
                // shows --:-- instead.
                if (level != null && backend.user.state.cheer != level.cheer) {
                    if (rest > 0) {
                        this.recoveryTime.text = this.context.getString(R.string.h_mm, (rest / 60), (rest % 60))
                    } else {
                        // At zero the timer is stopped before onTimeUpListener runs.
                        // CheerTimeUpListener then calls resetRestCount, whose resetCheerCount
                        // calls displayRecoveryTime(0) and starts a fresh timer.
                        this.timer?.dispose()
                        this.timer = null
                        this.recoveryTime.text = this.context.getString(R.string.h_mm, 0, 0)
                        this.onTimeUpListener?.invoke()
                    }
                } else {
                    this.recoveryTime.text = "--:--"
                }
            }
        }

        /**
         * 音声再生APIを実行する。再生中なら再生を止める
         */
        fun playVoice(item: Item?) {
            // A null item does nothing. A selected voice button is treated as playback in
            // progress, so the tap stops the player. Otherwise the play request is sent, and
            // PlayVoiceSuccess handles its response.
            item?.also {
                if (!this.voice.button.isSelected) {
                    ApiTask2(this@ItemActivity, ApiTask.Failed.None, PlayVoiceRequest(item))
                            .onSuccess(PlayVoiceSuccess(this, item, this@ItemActivity))
                            .execute()
                } else {
                    this@ItemActivity.player.stopReplay()
                }
            }
        }

        /**
         * 時間(msec)を m:ss 形式の文字列に変換する
         */
        fun getTime(time: Int): String {
            // Rounds up to whole seconds, so any remainder counts as a full second: 61001 ms
            // becomes 62 s, passed to m_ss as 1 and 2.
            val sec = (time + 999) / 1000
            return getString(R.string.m_ss, sec / 60, sec % 60)
        }

        /**
         * ゲージボタン
         * [アイコン] (  ボタン    数字 )
         */
        inner class Gauge(activity: Activity, layoutId: Int, buttonId: Int, countId: Int) {
            val layout by bind<View>(activity, layoutId)
            val button by bind<GaugeButton>(activity, buttonId)
            val countText by bind<TextView>(activity, countId)

            fun hide() {
                if (this.layout.visibility != View.GONE) {
                    this.layout.visibility = View.GONE
                }
            }

            fun show(count: Int) {
                if (this.layout.visibility != View.VISIBLE) {
                    this.layout.visibility = View.VISIBLE
                }

                // The remaining count is read back from the button after its progress is set. For
                // example, max 100 and count 30 shows 70. Once progress reaches max, a single
                // space replaces the number.
                this.button.progress = count
                if (this.button.progress < this.button.max) {
                    this.countText.text = getString(R.string.digit_3, this.button.max - this.button.progress)
                } else {
                    this.countText.text = " "
                }
            }
        }
    }

    /**
     * EC 用の情報パネル
     */
    private val ecPanel by bind<View>(this, R.id.ec_panel)
    private val ecLearnMoreButton by bind<Button>(this, R.id.learn_more_button)

    // Filled once from the intent in onCreate. Pager positions index into this list, and a
    // position at or past its size is treated as no item.
    private val items = ArrayList<Item>()
    // Start page of the pager. onCreate clamps it into range, and initAtResume replaces it with
    // the current page when it rebuilds the adapter.
    private var initialIndex = 0
    // Set by gotoSupportPage so that the next initAtResume rebuilds the adapter, and cleared
    // there.
    private var forceUpdate = false
    // True between onPause and onResume, so that showRecoveryDialog does nothing while the
    // activity is paused.
    private var cancelRecoveryDialog = false
    // False while initAtResume installs an adapter, so that the page change it causes is not
    // recorded as a swipe.
    private var tracking = false

    // Created on first use. Every cheer result it delivers goes to cheeredProc.
    val cheerUtil by lazy {
        CheerUtil(this) {
            cheeredProc(it)
        }
    }
    // Plays voices on the music stream, the same stream that onCreate binds to the volume keys.
    val player by lazy {
        VoicePlayer(this, AudioManager.STREAM_MUSIC)
    }

    // Popup helper tied to the voice balloon. It is reset for each page with that item's counts
    // and checked after every cheer.
    val popupHolder by lazy { PopupAnimator.Holder(this, voiceBalloon) }

    inner class CheerPanelClickListener : View.OnClickListener {
        // タップを下のビューに通さないための空のリスナー
        override fun onClick(v: View) {
        }
    }

    private inner class CheerPanelVoiceClick(val parent: CheerPanel, val item: Item) : View.OnClickListener {
        override fun onClick(v: View) {
            val voice = this.item.voice
            // Plays only once the button's progress has reached its max and the item has voice
            // data. Earlier taps do nothing.
            if (this.parent.voice.button.progress >= this.parent.voice.button.max &&
                        voice != null) {
                this.parent.playVoice(this.item)
            }
        }
    }

    // Tap-and-hold cheering: a press cheers once unless cheerUtil is already ticking, and after
    // the delay the repeater calls cheerAccelerated every 300 ms until the finger is lifted.
    inner class CheerTouchListener(val parent: ItemActivity) : View.OnTouchListener {
        /** 長押しで連打するためのハンドラ */
        private val handler = Handler(Looper.getMainLooper())
        /** 長押しで連打する仕掛け */
        private val repeater = object : Runnable {
            override fun run() {
                parent.cheerAccelerated()
                handler.postDelayed(this, 300)
            }
        }
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!parent.cheerUtil.isTicked) {
                        parent.cheer(true)
                    }
                    handler.postDelayed(repeater, 500) // 0.5 秒後から長押し動作が開始
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // Lifting the finger removes any pending repeat and stops cheerUtil's timer.
                    // Other actions, such as moves, return false so they are not consumed.
                    handler.removeCallbacks(repeater)
                    parent.cheerUtil.disposeTimer()
                    return true
                }
            }
            return false
        }

    }

    inner class LevelupClickListener : View.OnClickListener {
        // タップを下のビューに通さないための空のリスナー
        override fun onClick(v: View) {
        }
    }

    inner class LevelupClickListener2 : View.OnClickListener {
        // タップを下のビューに通さないための空のリスナー
        override fun onClick(v: View) {
        }
    }

    private inner class HeaderNameListener(val parent: Header, val poster: Poster) : View.OnClickListener {
        override fun onClick(v: View) {
            TrackUtil(this@ItemActivity)
                    .event("アイテム詳細", "ポスター名クリック", "タップ", poster.posterId)
            ArtistPageActivity.start(this@ItemActivity, poster.posterId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.PopTheme)
        setContentView(R.layout.activity_item)
        LogUtil.i("ItemActivity", "onCreate")

        // 音声キャッシュクリア
        VoicePlayer.cacheClear(this)
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The intent must carry an ItemCollection under ITEMS, as start builds it, holding both
        // the list and the start position.
        val col = Parcels.unwrap<Item.ItemCollection>(intent.getParcelableExtra(ITEMS))
        this.initialIndex = col.index
        this.items.clear()
        this.items.addAll(col.items)

        // An empty list closes the activity at once. An index that is too large is clamped to the
        // last item: for example, index 7 with 5 items becomes 4.
        if (items.size == 0) {
            finish()
            return
        } else {
            if (this.initialIndex >= this.items.size) this.initialIndex = this.items.size - 1
        }

        closeButton.setOnClickListener {
            finish()
        }

        // ViewPager の設定
        viewPager.callback = this
        // On every page change, voice playback and pending popups are stopped before the new page
        // is applied and a screen view is recorded.
        viewPager.addOnPageSelectedListener { pos ->
            // 音声再生機能を止める
            player.stopReplay()
            popupHolder.cancel()
            // 内容の反映
            if (pos < items.size) {
                // No swipe is recorded while tracking is false, which covers initAtResume setting
                // currentItem.
                if (tracking) TrackUtil(this@ItemActivity).swipe()
                items[pos].also {
                    onPageSelected(it)
                    // The screen name is chosen by streaming first, then by supporter-limited,
                    // then by EC type 5.
                    if (it.streaming != null) {
                        if (it.supporterLimited) {
                            TrackUtil(this@ItemActivity).screen("ちあスト アイテム詳細（サポーター限定）")
                        } else {
                            TrackUtil(this@ItemActivity).screen("ちあスト アイテム詳細")
                        }
                    } else {
                        if (it.supporterLimited) {
                            TrackUtil(this@ItemActivity).screen("アイテム詳細（サポーター限定）")
                        } else {
                            if (it.type != 5) {
                                TrackUtil(this@ItemActivity).screen("アイテム詳細")
                            } else {
                                TrackUtil(this@ItemActivity).screen("EC アイテム詳細")
                            }
                        }
                    }
                }
            }
        }

        // Only index 0 is applied here directly. Other start indexes are left to the page
        // listener, which runs when initAtResume moves the pager to them.
        if (this.initialIndex == 0)
            onPageSelected(items[this.initialIndex])

        // Fetches the user at start, and the result resets the remaining-cheer count and the
        // panel.
        ApiTask2(this, ApiTask.Failed.Toast, CreateFailureHandler())
                .onSuccess { resetRestCount(it) }
                .execute()

        this.cheerPanel.layout.setOnClickListener(CheerPanelClickListener())
        this.cheerPanel.cheerButton.setOnClickListener {
            // A plain tap cheers once, with the three-orbit animation, unless cheerUtil is already
            // ticking.
            if (!cheerUtil.isTicked) {
                cheer(true)
            }
        }

        this.cheerPanel.cheerButton.setOnTouchListener(jp.pelvira.cheerz.itempage.CheerTouchListener(this))

        this.cheerPanel.liveButton.setOnClickListener {
            viewStreaming(getCurrentItem())
        }
        this.levelup.layout.setOnClickListener(LevelupClickListener())
        this.levelup.layout2.setOnClickListener(LevelupClickListener2())

        // When the recovery countdown reaches zero, the counts are reloaded from the stored user.
        this.cheerPanel.onTimeUpListener = CheerTimeUpListener(this)

        // The rewarded video is loaded up front and then follows the activity's resume, pause and
        // destroy.
        this.videoReward = VideoReward(this).also {
            it.load()
        }
    }

    override fun onResume() {
        super.onResume()
        // Allows the recovery dialog again after onPause blocked it.
        this.cancelRecoveryDialog = false
        this.videoReward?.onResume()

        // Hides any heart animation left from before the pause. addAnimation shows the view again
        // on the next cheer.
        this.heartView.visibility = View.GONE
        // 購入処理中は "ちあす" 表示を行わない
        if (!GPBLBillingActivity.isPurchasing()) {
            initAtResume()
        }
    }

    override fun onPause() {
        super.onPause()
        // The recovery timer stops while paused. initAtResume restarts it through resetRestCount.
        this.cheerPanel.disposeTimer()
        this.cancelRecoveryDialog = true
        this.player.stopReplay()
        this.videoReward?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.videoReward?.onDestroy()
        System.gc()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LIVE_REQUEST && data != null) {
            val id = data.getLongExtra("ID", 0)
            // An ID of 0 is getLongExtra's default, meaning no ID was returned. RESULT_POSTER
            // opens an artist page and RESULT_UNIT opens a unit page.
            if (id != 0.toLong()) {
                when (resultCode) {
                    LiveStreamingActivity.RESULT_POSTER -> ArtistPageActivity.start(this@ItemActivity, id)
                    LiveStreamingActivity.RESULT_UNIT -> ArtistActivity.startUnitPage(this@ItemActivity, id)
                }
            }
        }
        // A successful message screen marks the current item as commented and broadcasts that for
        // its item id.
        if (requestCode == MESSAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            val item = getCurrentItem()
            if (item != null) {
                item.commented = true
                CommentedReceiver.sendBroadcast(this, item.itemId, true)
            }
        }
        // After registration, the support URL that BeforeSupporterActivity returns is opened, as
        // support does directly for users who have mail.
        if (requestCode == REGISTER_REQUEST && resultCode == Activity.RESULT_OK) {
            gotoSupportPage(BeforeSupporterActivity.supportUrlOf(data))
        }
    }

    override fun onBackPressed() {
        // Back first closes the voice info view, and leaves the activity only when that view is
        // already hidden.
        if (this.voiceInfo.visibility == View.VISIBLE) {
            this.voiceInfo.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    private fun onPageSelected(item: Item) {
        // type 5 は EC アイテム
        if (item.type != 5) {
            tutorial.show(this@ItemActivity)
        }
        // Applies one item to every part of the screen. For non-EC items, showUsualPanelContent
        // shows the cheer panel, and showButtons then hides it again for streaming items.
        this.cheerPanel.setState(item)
        displayCounts(item)
        header.show(item.poster)
        // Popups are reset to this item's own count, its voice limit (0 when it has no voice) and
        // its limited-voice flag.
        this.popupHolder.reset(item.myCheerCount, item.voice?.limitCount ?: 0, item.hasLimitedVoice)
        if (item.type != 5) {
            showUsualPanelContent()
            this.cheerPanel.showButtons(item)
        } else {
            showEcPanelContent()
        }
        displayCounts(item)
        zapping(item.itemId)
        header.updateStream(item.streaming, item.status == Item.Status.LiveStreaming)
        // An item without ecItem gets an empty URL for the learn-more button.
        val webUrl = item.ecItem?.webUrl ?: ""
        setLearMoreUrl(webUrl)
    }

    private fun getCurrentItem(): Item? {
        // Returns null when the pager position lies outside items, and callers treat that as
        // having no page.
        val pos = viewPager.currentItem
        return if (pos < items.size) items[pos] else null
    }

    // Runs on each resume unless a purchase is in progress. It reloads counts from the stored
    // user, cancels the reminder, and installs the adapter only on the first run or when
    // forceUpdate asks for a rebuild.
    private fun initAtResume() {
        val backend = Backend.sharedInstance(this)
        resetRestCount(backend.user)
        displayCounts(getCurrentItem())
        ReminderReceiver.cancelReminder(this@ItemActivity)
        if (viewPager.adapter == null || forceUpdate) {
            forceUpdate = false
            if (viewPager.adapter != null) {
                // On a rebuild the current page becomes the start index, so the user stays on the
                // same item.
                this.initialIndex = viewPager.currentItem
                tracking = false
            }
            val adapter = ItemPagerAdapter(this.items, this) { item ->
                support(item.poster)
            }
            viewPager.adapter = adapter
            // Keeps at most five neighbouring pages alive: 3 items give a limit of 2, and 10 items
            // give 5.
            viewPager.offscreenPageLimit = Math.min(adapter.count - 1, 5)
            viewPager.currentItem = this.initialIndex
            tracking = true
            displayCounts(getCurrentItem())
        }
        // Popups are reset once more after 100 ms, for whichever page is current by then.
        Handler().postDelayed({
            getCurrentItem()?.also {
                popupHolder.reset(it.myCheerCount, it.voice?.limitCount ?: 0, it.hasLimitedVoice)
            }
        }, 100)
    }

    /**
     * タイムアップイベントのハンドラ
     */
    class CheerTimeUpListener(val parent: ItemActivity) : () -> Unit {
        override fun invoke() {
            // 経験値アップなど、回復した場合にちあすカウンターを更新する
            parent.resetRestCount(Backend.sharedInstance(parent).user)
        }
    }

    /**
     * ちあすカウンターの残数を表示する
     */
    fun resetRestCount(user: User) {
        // cheerUtil's remaining count and the panel are both set from the same user state, so they
        // agree.
        cheerUtil.restCount = user.state.cheer
        this.cheerPanel.resetCheerCount(user)
    }

    // This runs from CheerUtil's long-press timer every 50 ms. Under 2 s only every other tick
    // cheers (about every 100 ms). After that each tick cheers min(3, seconds - 1) times: 1 at 2 s, 2 at
    // 3 s, and 3 from 4 s on.
    fun cheerAccelerated() {
        val seconds = cheerUtil.seconds()
        if (seconds < 2) {
            // The cheering ticks use the three-orbit animation, while the faster phase below uses
            // single orbits.
            if (cheerUtil.tickCount % 2 == 1) cheer(true)
        } else {
            val cheersPerTick = Math.min(3, seconds - 1)
            for (count in 0 until cheersPerTick ) {
                cheer(false)
            }
        }
    }

    /**
     * Cheer API 実行
     */
    @Synchronized
    private fun cheer(multiOrbit: Boolean) {
        // Synchronized on the activity, the same lock that cheeredProc's rollback takes. When
        // cheerUtil is idle and empty, the recovery dialog opens instead of a cheer, but the
        // header and panel are still refreshed below.
        getCurrentItem()?.also { item ->
            val user = Backend.sharedInstance(this).user
            if (!cheerUtil.isWorking && cheerUtil.isEmpty) {
                // ちあすが尽きたら回復ダイアログを表示する
                showRecoveryDialog()
            } else {
                // Counts are seeded only while cheerUtil is not working. Without a next level
                // record the target is totalCheer + 1: for example, 500 becomes 501.
                if (!cheerUtil.isWorking) {
                    user.nextRecord?.also { next ->
                        cheerUtil.setCounts(item.myCheerCount, user.state.totalCheer, next.totalCheer)
                    } ?: kotlin.run {
                        cheerUtil.setCounts(item.myCheerCount, user.state.totalCheer, user.state.totalCheer + 1)
                    }
                }
                if (cheerUtil.isCheerable) {
                    // アニメーション開始
                    if (cheerUtil.isWorking) {
                        // Hearts are added only while cheerUtil is working: three orbits for a
                        // multiOrbit cheer and one otherwise.
                        addAnimation(multiOrbit)
                    }
                    // キューにスタック
                    cheerUtil.cheer(this@ItemActivity, item)
                    cheerPanel.restCount(cheerUtil.restCount)
                }
                cheerPanel.levelupCount(cheerUtil.levelUpCount)
            }
            // Shown totals include cheers buffered in cheerUtil but not yet confirmed: for
            // example, 1000 confirmed plus 12 buffered shows 1012.
            val allCount = item.cheerCount + cheerUtil.bufferedCount
            val myAllCount = item.myCheerCount + cheerUtil.bufferedCount
            // チアカウント表示を更新
            header.updateCountText(allCount, myAllCount)
            // ちあすボタンと一緒に自分がちあした数を更新する
            cheerPanel.showPanel(myAllCount)

            // 残り数に応じてポップアップ
            popupHolder.check(this, item, myAllCount)
        }
    }

    /**
     * ちあす API の結果を反映する
     */
    fun cheeredProc(cheered: Cheered) {
        this.getCurrentItem()?.also { item ->
            if (item.itemId == cheered.itemId) {
                ThanksMessageFragment.stockMessage(cheered.message, item.poster)
                if (cheered.error == null) {

                    // カウント回復タイマー回復時間リセット
                    cheerPanel.resetLapsed()
                    // Adds the confirmed count to the item and, when it is positive, broadcasts it
                    // to other screens.
                    displayCounts(item, cheered.count)
                    // Popups, level-up and recovery are handled only once cheerUtil has no work
                    // left and the window has focus. Otherwise only the header is redrawn.
                    if (!this.cheerUtil.isWorking && this@ItemActivity.hasWindowFocus()) {
                        // ちあた数表示
                        val unit = cheerUtil.getCheerCount(item)
                        if (unit > 0) {
                            popupHolder.on(PopupAnimator.PopupAt.AfterCount)
                            showCheerCount(unit)
                            popupHolder.check(this, item, cheered.myCount)
                        }

                        // Level-up takes precedence over an empty counter. In both cases cheerUtil
                        // is cancelled before its screen is shown.
                        if (cheerUtil.isLevelUped) {
                            popupHolder.on(PopupAnimator.PopupAt.AfterLevelUp)
                            cheerUtil.cancel()
                            showLevelUped()
                        } else if (cheerUtil.isEmpty) {
                            popupHolder.on(PopupAnimator.PopupAt.AfterRecovery)
                            cheerUtil.cancel()
                            showRecoveryDialog()
                            // 回復ダイアログ
                        }

                        resetRestCount(Backend.sharedInstance(this@ItemActivity).user)

                        popupHolder.stockAfterProc {
                            ThanksMessageFragment.showMessage(this, item.poster)
                        }
                    }

                    header.updateCountText(item.cheerCount, item.myCheerCount)
                } else {
                    // On an error, the cheers already counted locally are undone on both the user
                    // and the item, under the same lock as cheer, and then the returned error
                    // message is shown.
                    synchronized(this) {
                        val user = Backend.sharedInstance(this).user
                        user.rollbackCheered(cheered.count)
                        item.incCheered(-cheered.count)
                        displayCounts(item)
                        this.resetRestCount(user)
                    }
                    header.updateCountText(item.cheerCount, item.myCheerCount)
                    // リターンのエラーメッセージ表示
                    DialogUtil.forResponse(this).errorMessage(cheered.error)
                }
            }
        }
    }

    private fun addAnimation(multiOrbit: Boolean) {
        // The heart view is made visible on first use, and its onOverListener sets it back to
        // GONE.
        if (heartView.visibility == View.GONE) {
            heartView.visibility = View.VISIBLE
            heartView.onOverListener = {
                this@ItemActivity.heartView.visibility = View.GONE
            }
        }
        if (multiOrbit) {
            heartView.addAnimation(1.0f)
            heartView.addAnimation(0.7f)
            heartView.addAnimation(0.5f)
        } else {
            heartView.addAnimation(1.0f)
        }
    }

    // Adds amount to the item's counts, then refreshes the header and, only when the panel is
    // visible, the panel. The default of 0 only redraws, and only a positive amount is broadcast.
    private fun displayCounts(item: Item?, amount: Int = 0) {
        if (item != null) {
            item.incCheered(amount)
            amount.takeIf { it > 0 }?.also {
                CheeredReceiver.sendBroadcast(this@ItemActivity, item.itemId, amount)
            }
            header.updateCountText(item.cheerCount, item.myCheerCount)
            if (cheerPanel.layout.visibility == View.VISIBLE) {
                cheerPanel.showPanel(item.myCheerCount)
            }
        }
    }

    /**
     * ちあすカウンターの回復ダイアログを表示する
     */
    private fun showRecoveryDialog() {
        // isRecovering keeps a second dialog from stacking while one is open, and onRecovery or
        // onCancel clears it. While the activity is paused, the call is dropped without setting
        // the flag.
        if (!this.isFinishing && !cheerUtil.isRecovering) {
            if (!cancelRecoveryDialog) {
                cheerUtil.isRecovering = true
                NoCheerPopupFragment.newInstance().also {
                    it.onRecoveryListener = this@ItemActivity
                    it.show(supportFragmentManager, null)
                }
            }
        }
    }

    /**
     * レベルアップ表示
     */
    private fun showLevelUped() {
        // Nothing is shown without a level record.
        when (val level = Backend.sharedInstance(this).user.levelRecord) {
            null -> { }
            else -> {
                this.levelup.show(level) {
                    // The follow-up runs only when popup returns false. Users above level 10
                    // without an email are then asked for one. Otherwise every fifth level from 20
                    // (20, 25, 30 and so on) asks TutorialUtil whether to show the rating request.
                    if (!popupHolder.popup(PopupAnimator.PopupAt.AfterLevelUp)) {
                        val user = Backend.sharedInstance(this).user
                        if (user.state.level > 10 && user.profile.email.isEmpty() ) {
                            InformationActivity.startDemand(this)
                        } else if (user.state.level >= 20 && user.state.level % 5 == 0) {
                            // レベル 20 以降、5 レベルごとに評価依頼を表示
                            if (TutorialUtil.evaluationRequest(this)) {
                                RequestActivity.start(this)
                            }
                        }
                    }
                }
            }
        }
    }

    // 回復ダイアログで 0 以上になったので回復させる
    override fun onRecovery(user: User) {
        // Restarts the counter, the panel and the recovery timer from the recovered user, then
        // runs the AfterRecovery popup step.
        cheerUtil.restCount = user.state.cheer
        cheerUtil.isRecovering = false
        cheerPanel.restCount(cheerUtil.restCount)
        cheerPanel.startTimer()
        popupHolder.popup(PopupAnimator.PopupAt.AfterRecovery)
    }

    override fun onCancel() {
        // Cancelling also clears isRecovering, so the next empty cheer opens the dialog again.
        cheerUtil.isRecovering = false
        popupHolder.popup(PopupAnimator.PopupAt.AfterRecovery)
    }

    private fun showCheerCount(count: Int) {
        if (count > 0) {
            this.cheersCount.show(count)
        }
    }

    private val tutorial = Tutorial(this)
    inner class Tutorial(activity: Activity) {
        val layout0 by bind<View>(activity, R.id.tutorial_layout_0)
        val layout2 by bind<View>(activity, R.id.tutorial_layout_2)
        val text2 by bind<TextView>(activity, R.id.tutorial_text_2)

        fun show(context: Context) {
            // Tutorials appear only for a current item without a stream, and step 2 only after
            // step 0 has been done.
            val item = getCurrentItem()
            if (item != null && item.streaming == null) {
                show0(context, item)
            }
        }
        private fun show0(context: Context, item: Item) {
            if (!TutorialUtil.isAlreadyCheered0(context)) {
                this.layout0.visibility = View.VISIBLE
                this.layout0.setOnClickListener(Tutorial0ClickListener(this, context, item))
            } else {
                show2(context, item)
            }
        }
        fun show2(context: Context, item: Item) {
            // Step 2 explains the voice and appears only for items that have one. The limit shown
            // defaults to 100, the same as the voice gauge.
            if (!TutorialUtil.isAlreadyCheered2(context) && item.hasVoice) {
                // ２回めの説明
                val limit = item.voice?.limitCount ?: 100
                this.text2.text = getString(R.string.tutorial_voice_description, limit)
                this.layout2.visibility = View.VISIBLE
                this.layout2.setOnClickListener(Tutorial2ClickListener(this, context))
            }
        }
    }


    /**
     * SwipeCallback の実装
     */
    override fun isSwipable() = !cheerUtil.isWorking && cheersCount.hidden && !popupHolder.isWorking()

    fun displayImage(url: String) {
        // Media opens only when paging is allowed, so taps during a cheer burst, the count
        // animation or a popup do not leave the page.
        if (this.isSwipable()) {
            MediaDisplayActivity.startImage(this, url, false)
        }
    }

    fun displayVideo(url: String, supporterLimited: Boolean) {
        if (this.isSwipable()) {
            MediaDisplayActivity.startVideo(this, url, supporterLimited)
        }
    }

    fun share(item: Item) {
        // A failure to start the send intent, for example when no app handles it, is shown as an
        // error dialog with the exception message.
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage(item))
            startActivity(intent)
            TrackUtil(this).event("アイテム詳細", "シェアURLコピー", "タップ", item.poster.posterId)
        } catch (e: Exception) {
            DialogUtil.getInstance(this).errorMessage(getString(R.string.err_activity_not_found, e.message))
        }
    }

    fun line(item: Item) {
        try {
            val lineIntent = Intent(Intent.ACTION_VIEW)
            // The LINE scheme carries the URL-encoded message. Without the app, startActivity
            // throws and the catch block shows the error.
            lineIntent.data = Uri.parse("line://msg/text/${Uri.encode(shareMessage(item))}")
            startActivity(lineIntent)

            TrackUtil(this).event("アイテム詳細", "LINEシェア", "タップ", item.poster.posterId)
        } catch (e: Exception) {
            DialogUtil.getInstance(this).errorMessage(getString(R.string.err_activity_not_found, e.message))
        }
    }

    fun tweet(item: Item) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://twitter.com/share?text=${Uri.encode(shareMessage(item))}")
            startActivity(intent)
            TrackUtil(this).event("アイテム詳細", "Twitterシェア", "タップ", item.poster.posterId)
        } catch (e: Exception) {
            DialogUtil.getInstance(this).errorMessage(getString(R.string.err_activity_not_found, e.message))
        }
    }

    // Live and standby items use the live wording. Each feed category that CategoryFilter accepts
    // adds its hashtag with a leading space, so two tags #a and #b append " #a #b" after the
    // message.
    private fun shareMessage(item: Item) = when (item.status) {
        Item.Status.StandByStreaming,
        Item.Status.LiveStreaming ->
            getString(R.string.share_message_live, item.cheerCount, item.poster.name, item.shareUrl)
        else ->
            getString(R.string.share_message, item.cheerCount, item.poster.name, item.shareUrl)
    } + Backend.sharedInstance(this).feedCategories
            .filter(CategoryFilter(item)).fold("") { acc, cat -> "$acc ${cat.hashtag}" }


    fun favorite(item: Item) {
        // The request is sent only when the poster is not already a favorite, with a loading
        // indicator and a snackbar on success.
        if (!item.poster.isFavorite) {
            TrackUtil(this).event("ちあスト詳細", "お気に入り登録", "タップ", item.poster.posterId)
            ApiTask2(this, ApiTask.Failed.Alert, FavoriteRequest(item))
                    .onSuccess { Snackbar.make(rootLayout, R.string.sent_favorite, Snackbar.LENGTH_LONG).show() }
                    .withLoading()
                    .execute()
        }
    }

    /**
     * サポートページへ飛ばす
     */
    fun support(poster: Poster) {
        // Posters without a support URL do nothing. Users without mail go to
        // BeforeSupporterActivity first, and its result returns through onActivityResult as
        // REGISTER_REQUEST.
        if (poster.subscription.supportUrl.isNotEmpty()) {
            if (Backend.sharedInstance(this).user.hasMail()) {
                gotoSupportPage(poster.subscription.supportUrl)
            } else {
                BeforeSupporterActivity.start(this, poster.subscription.supportUrl, REGISTER_REQUEST)
            }
        }
    }

    private fun gotoSupportPage(url: String) {
        if (!url.isBlank()) {
            val uri = Uri.parse(url)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            // forceUpdate makes the next initAtResume rebuild the adapter from items while keeping
            // the current page.
            forceUpdate = true
        }
    }

    fun viewStreaming(item: Item?) {
        // Only items with a stream open the video, and its result returns as LIVE_REQUEST with the
        // ID of a poster or unit to open.
        if (item?.streaming != null) {
            LiveVideoActivity.start(this, item, LIVE_REQUEST)
        }
    }

    fun showVideoAd(callback: () -> Unit) {
        // Does nothing before onCreate has created videoReward.
        videoReward?.showAd(callback)
    }

    private fun zapping(itemId: Long) {
        val cache = ZappingCache(this)
        // Sends the request only while ZappingCache does not hold this item id, and ZappingSuccess
        // receives the same cache.
        if (!cache.contains(itemId)) {
            ApiTask2(this, ApiTask.Failed.None, ZappingRequest(itemId))
                    .onSuccess(ZappingSuccess(cache))
                    .onFailure(ZappingFailureHandler())
                    .execute()
        } else {
            LogUtil.d("itemsAddZappingItem ignored: $itemId")
        }
    }

    /**
     * ページ選択時の処理を登録する
     */
    private fun ViewPager.addOnPageSelectedListener(proc: (position: Int) -> Unit) {
        // Wraps proc in a PageSelectedListener that is added to this pager.
        addOnPageChangeListener(PageSelectedListener(proc))
    }

    fun showUsualPanelContent() {
        // EC items swap the cheer panel and upper panel for the EC panel, and usual items do the
        // reverse.
        this.ecPanel.visibility = View.GONE
        this.cheerPanel.showPanel()
        this.upper_panel.visibility = View.VISIBLE
    }

    fun showEcPanelContent() {
        this.ecPanel.visibility = View.VISIBLE
        this.cheerPanel.hidePanel()
        this.upper_panel.visibility = View.GONE
    }

    fun setLearMoreUrl(url: String) {
        // The listener is replaced for every page, so the button always opens the current item's
        // web URL.
        this.ecLearnMoreButton.setOnClickListener {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }
    companion object {
        private const val ITEMS = "ITEMS"
        /**
         * Request codes that tell onActivityResult which screen has returned.
         */
        private const val LIVE_REQUEST = 7672
        private const val MESSAGE_REQUEST = 6682
        private const val REGISTER_REQUEST = 2682
        fun start(activity: Activity?, items: List<Item>?, initialPosition: Int, screenName: String?) {
            // Does nothing when activity or items is null. The screen name is tracked only when it
            // is non-empty, and the list and start position travel together as one parcel under
            // ITEMS.
            if (activity != null && items != null) {
                if (!screenName.isNullOrEmpty()) {
                    TrackUtil(activity).event("各種フィード", "アイテム詳細", "画面遷移", screenName)
                }
                val intent = Intent(activity, ItemActivity::class.java)
                intent.putExtra(ITEMS, Parcels.wrap(Item.ItemCollection(items, initialPosition)))
                activity.startActivity(intent)
            }
        }
    }
}
