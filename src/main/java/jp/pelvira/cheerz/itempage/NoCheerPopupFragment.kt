/*
 * Offers, in a dialog, to recover the cheer the user still needs by spending points, to open the
 * billing screen, or to watch a rewarded video ad. onCreate starts loading an ad, and
 * onCreateDialog inflates the layout that getView then returns. onActivityCreated either dismisses
 * at once or fills the views through initViews, starts a timer that keeps the bonus rate and
 * countdown current, and fetches ad info from the server. initViews picks one of three layouts
 * from the user's points, the cheer still needed and the points-per-cheer rate, and binds the
 * recovery buttons to recovery, which reports back through OnRecoveryListener. An ad watched to
 * its reward leads to getReward, which reports it to the server and redraws both the ad and
 * recovery views.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.RecoveryPoint
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.VideoReward

class NoCheerPopupFragment : DialogFragment() {
    /**
     * initViews shows exactly one of recoveryButton, partialRecoveryArea or buyButton (the last
     * together with shortageText).
     */
    private val consumptionPoints by Views.bind<TextView>(this, R.id.consumption_points)
    private val recoveryPoints by Views.bind<TextView>(this, R.id.recovery_points)
    private val currentPoints by Views.bind<TextView>(this, R.id.current_points)
    private val recoveryButton by Views.bind<View>(this, R.id.recovery_button)
    private val buyButton by Views.bind<View>(this, R.id.buy_button)
    private val cancelButton by Views.bind<View>(this, R.id.cancel_button)
    private val usePointText by Views.bind<TextView>(this, R.id.use_point_text)
    private val shortageText by Views.bind<View>(this, R.id.shortage_text)

    /**
     * bonusFrame is shown only while the current recovery point's rate differs from NORMAL_PPC,
     * and a visible bonusFrame also hides the reward ad button in initAdViews.
     */
    private val bonusFrame by Views.bind<View>(this, R.id.bonus_frame)
    private val bonusText by Views.bind<TextView>(this, R.id.bonus_text)
    private val bonusTime by Views.bind<TextView>(this, R.id.bonus_time)
    private val partialRecoveryArea by Views.bind<View>(this, R.id.partial_recovery_area)
    private val recoveryButton2 by Views.bind<View>(this, R.id.recovery_button_2)
    private val buyButton2 by Views.bind<View>(this, R.id.buy_button_2)
    private val usePointText2 by Views.bind<TextView>(this, R.id.use_point_text_2)

    private val rewardButton by Views.bind<TextView>(this, R.id.reward_button)
    private val rewardBadge by Views.bind<TextView>(this, R.id.reward_badge)


    /**
     * Set in onCreateDialog and null before then.
     */
    private var dialogView: View? = null
    /**
     * The recovery point in effect at the last initViews; the timer compares against it to detect
     * a rate change.
     */
    private var recoveryPoint: RecoveryPoint? = null
    /**
     * Disposed in onPause and onCancel, and recreated in onResume when found disposed.
     */
    private var displayTimer: IntervalTimer? = null
    /**
     * Either set by the caller before showing, or filled from the hosting activity in
     * onActivityCreated.
     */
    var onRecoveryListener: OnRecoveryListener? = null



    //言うまでもないと思いますが、広告を表示させるためのオブジェクトです。⭐️
    var rewardedAd: RewardedAd? = null


    //サーバーから取得した動画広告の情報（報酬ポイントや残り再生回数など）が入ります。⭐️
    var adInfo: VideoReward.AdInfo? = null



    /**
     * With only onCreateDialog overridden, the fragment has no content view of its own, so this
     * returns the view inflated for the AlertDialog instead.
     */
    override fun getView(): View? {
        // Don't use the default.
        return dialogView
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //広告を先にロードしておく⭐️️
        createAndLoadRewardedAd(context)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // A null parent is passed because AlertDialog.Builder.setView places the view in the
        // dialog's own container.
        dialogView = activity.layoutInflater.inflate(R.layout.fragment_no_cheer_popup, null)
        return AlertDialog.Builder(activity)
                .setView(dialogView)
                .create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("NoCheerPopupFragment", "onActivityCreated")
        // A dialog restored after a recreation has lost its listener; the screen that shows it is one.
        onRecoveryListener = onRecoveryListener ?: activity as? OnRecoveryListener
        val user = Backend.sharedInstance(activity).user
        val nextRecord = user.nextRecord
        val levelRecord = user.levelRecord

        // どちらかがnullのときは0として閉じる
        val minCheer =
            if (levelRecord == null || nextRecord == null) 0
            else Math.min(
                    levelRecord.cheer - user.state.cheer,
                    nextRecord.totalCheer - user.state.totalCheer
            )

        // For example, 10 more cheer to the level record and 15 more to the next record gives 10
        // and the views are set up; 0 or less, including a missing record, closes the dialog.
        if (minCheer <= 0) {
            dismiss()
        } else {
            initViews()
            startTimer()

            //動画広告の情報をサーバーから取得
            ApiTask2<VideoReward.AdInfo>(this, ApiTask.Failed.Toast, {
                Backend.sharedInstance(it).usersMovieAd()
            }).onSuccess {

                synchronized(this) {

                    //取得した広告情報を保持して表示を更新
                    adInfo = it

                    initAdViews(adInfo)
                }
            }.execute()
        }

        // Both buy buttons open the billing screen without closing this dialog.
        buyButton.setOnClickListener {
            TrackUtil(this).event("アイテム詳細", "ポイント購入", "画面遷移")
            var intent = Intent(activity, GPBLBillingActivity::class.java)
            startActivity(intent)

        }

        buyButton2.setOnClickListener {
            TrackUtil(this).event("アイテム詳細", "ポイント購入", "画面遷移")
            var intent = Intent(activity, GPBLBillingActivity::class.java)
            startActivity(intent)
        }

        // dismiss does not invoke DialogFragment.onCancel, so this path notifies the listener
        // itself.
        cancelButton.setOnClickListener {
            onRecoveryListener?.onCancel()
            dismiss()
        }


        rewardButton.setOnClickListener {

            //スレッドセーフ！⭐️
            synchronized(this)
            {
                //広告IDがあり、残り再生回数がある場合のみ広告を表示します
                val adInfoX = adInfo //エラー回避のために別途⭐️
                // Otherwise the tap does nothing, which includes the gray state initAdViews shows
                // when playTimes is 0.
                if (adInfoX != null && adInfoX.movieAdId != 0L && adInfoX.playTimes > 0) {


                    //内部的に保持している広告オブジェクトの準備が完了していない場合もあるので、ここでキャッチ⭐️
                    if (rewardedAd != null) {
                        //報酬獲得時に報酬を受け取り、次の広告を読み込みます
                        val listenerX = object : OnUserEarnedRewardListener {
                            // This reads the adInfo field when the reward arrives rather than
                            // adInfoX, so whichever info is current at that moment is passed to
                            // getReward.
                            override fun onUserEarnedReward(rewardItem: RewardItem) {

                                LogUtil.d("TAG_AD", "The rewarded ad:success.")

                                val info = adInfo
                                if (info != null) {
                                    getReward(info)
                                }
                            }
                        }
                        rewardedAd?.show(activity, listenerX)
                        // A loaded RewardedAd can be shown only once, so the next one is loaded
                        // as soon as this one is shown.
                        rewardedAd = null
                        createAndLoadRewardedAd(context)
                    } else {
                        // Reached while the load started in onCreate, or the reload started after
                        // the previous show, has not finished or has failed.
                        Toast.makeText(context, getString(R.string.ad_loading), Toast.LENGTH_SHORT).show()
                        LogUtil.d("ADMOB-TAG", "The rewarded ad wasn't loaded yet.")
                    }
                }
            }
        }
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key, not when dismiss is called.
     */
    @Synchronized
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        displayTimer?.dispose()
        onRecoveryListener?.onCancel()
    }

    override fun onResume() {
        super.onResume()

        // Before the ad info request returns, adInfo is null here and the reward button stays
        // hidden.
        initAdViews(adInfo)

        // Only onPause and onCancel dispose the timer, so this restarts it after a pause.
        if (displayTimer?.isDisposed == true) {
            startTimer()
        }

    }

    /**
     * The timer is disposed on pause and is restarted by onResume.
     */
    @Synchronized
    override fun onPause() {
        super.onPause()
        displayTimer?.dispose()
    }

    override fun onStart() {
        super.onStart()

        TrackUtil(this).screen("残りCHEER無しダイアログ")
        // onStart runs after onActivityCreated, so this visibility already reflects initViews'
        // choice, and a visible buy button means the user has too few points for even one cheer.
        if (buyButton.visibility == View.VISIBLE) {
            TrackUtil(this).event("アイテム詳細", "ポイント購入表示", "画面遷移")
        } else {
            TrackUtil(this).event("アイテム詳細", "CHEER回復表示", "画面遷移")
        }
    }

    /**
     * Sends point and rate to the server under a loading indicator; on failure
     * ApiTask.Failed.Alert is used and the dialog stays open.
     */
    private fun recovery(point: Int, rate: Int) {
        val user = Backend.sharedInstance(activity).user
        LogUtil.d("Before recovery: " + user.state.cheer + ", " + user.state.point)

        ApiTask2<User>(this, ApiTask.Failed.Alert, {
            Backend.sharedInstance(it).usersCheerRecovery(point, rate)
        }).onSuccess {
            LogUtil.d("After recovery:  " + user.state.cheer + ", " + user.state.point)
            // Any exception from dismiss is swallowed so that the listener still receives
            // onRecovery.
            try {
                dismiss()
            } catch (ex: Exception) {
            }
            // Passes the same User reference that was read before the request.
            onRecoveryListener?.onRecovery(user)
        }.withLoading().execute()

    }

    /**
     * onCancel is called from the cancel button and from a cancelled dialog; onRecovery only after
     * a successful recovery request.
     */
    interface OnRecoveryListener {
        fun onCancel()

        fun onRecovery(user: User)
    }

    @Synchronized
    private fun initViews() {

        val user = Backend.sharedInstance(activity).user

        val levelRecord = user.levelRecord
        val nextRecord = user.nextRecord

                recoveryPoint = user.recoveryPoints.current()
        // ppc is the number of points spent per cheer.
        val ppc = if (recoveryPoint != null) recoveryPoint!!.point else NORMAL_PPC

        val minCheer = if (levelRecord == null) 0 else (levelRecord.cheer - user.state.cheer)
        val maxCheer = if (nextRecord == null) 0 else (nextRecord.totalCheer - user.state.totalCheer)
        // Integer division: 25 points at 4 per cheer gives 6, and the remaining point is not used.
        var recoveryCheer = user.state.point / ppc

        // With ppc 4 and 10 cheer needed: 50 points gives 12, so the full button recovers 10; 25
        // points gives 6, so the partial area recovers 6; 3 points gives 0, so the buy button
        // shows and the text quotes the full 10.
        if (Math.min(minCheer, maxCheer) <= recoveryCheer) {
            recoveryButton.visibility = View.VISIBLE
            buyButton.visibility = View.GONE
            partialRecoveryArea.visibility = View.GONE
            shortageText.visibility = View.GONE
            recoveryCheer = Math.min(minCheer, maxCheer)
        } else if (recoveryCheer > 0) {
            recoveryButton.visibility = View.GONE
            buyButton.visibility = View.GONE
            partialRecoveryArea.visibility = View.VISIBLE
            shortageText.visibility = View.GONE
        } else {
            recoveryButton.visibility = View.GONE
            buyButton.visibility = View.VISIBLE
            partialRecoveryArea.visibility = View.GONE
            shortageText.visibility = View.VISIBLE
            recoveryCheer = Math.min(minCheer, maxCheer)
        }
        // Continuing the example, 10 cheer costs 40 points and 6 cheer costs 24; rate is the ppc
        // the server is asked to apply.
        val requirePoint = recoveryCheer * ppc
        val rate = ppc
        consumptionPoints.text = getString(R.string.n_pt, requirePoint)
        usePointText.text = getString(R.string.use_points, requirePoint)
        usePointText2.text = getString(R.string.use_points, requirePoint)
        recoveryPoints.text = getString(R.string.n_cheer, recoveryCheer)
        currentPoints.text = getString(R.string.n_pt, user.state.point)

        if (ppc != NORMAL_PPC) {
            bonusFrame.visibility = View.VISIBLE
            // For example, ppc 3 passes 25 to the caption and ppc 2 passes 50.
            bonusText.text = getString(R.string.bonus_time_caption, 25 * (NORMAL_PPC - ppc))
        } else {
            bonusFrame.visibility = View.GONE
        }

        recoveryButton.setOnClickListener {
            // Each recovery button clears its own listener on the first tap so that a second tap
            // sends no second request; initViews sets it again when it runs.
            recoveryButton.setOnClickListener(null)
            TrackUtil(this).event("アイテム詳細", "CHEER回復", "画面遷移")
            recovery(requirePoint, rate)
        }

        recoveryButton2.setOnClickListener {
            recoveryButton2.setOnClickListener(null)
            TrackUtil(this).event("アイテム詳細", "CHEER回復", "画面遷移")
            recovery(requirePoint, rate)
        }

        displayTime()
    }

    @Synchronized
    private fun displayTime() {
        recoveryPoint?.let { point ->
            val now = System.currentTimeMillis()
            // Once the end has passed, the text shows 0 minutes instead of a negative time.
            var leftTime = point.end - now
            if (leftTime < 0) {
                leftTime = 0
            }
            val minutes = leftTime / 1000 / 60
            val remainingMinutes = (minutes % 60).toInt()
            val hours = (minutes / 60).toInt()
            // Whole hours win: 125 minutes left shows 2 hours, while 59 minutes left shows 59
            // minutes.
            if (hours > 0) {
                bonusTime.text = getString(R.string.bonus_time_text_h, hours)
            } else {
                bonusTime.text = getString(R.string.bonus_time_text_m, remainingMinutes)
            }
        }

    }

    private fun startTimer() {
        // On each tick the callback rebuilds the whole view when the current recovery point
        // changed, and otherwise refreshes only the countdown text.
        displayTimer = IntervalTimer(500, {
            val displayTimer = displayTimer
            // Skips the tick once the timer is disposed or the fragment has no activity, so that
            // no views are touched after detaching.
            if (displayTimer == null || displayTimer.isDisposed || activity == null) {
            } else {
                val user = Backend.sharedInstance(activity).user
                val newPoint = user.recoveryPoints.current()
                // Compared with !=, that is equals, against the point stored by the last
                // initViews.
                if (newPoint != recoveryPoint) {
                    recoveryPoint = newPoint
                    initViews()
                } else {
                    displayTime()
                }
            }
        })
    }

    companion object {
        /**
         * Points per cheer when no recovery point is current; any other rate counts as a bonus.
         */
        private const val NORMAL_PPC = 4

        fun newInstance(): NoCheerPopupFragment {
            return NoCheerPopupFragment()
        }
    }


    /**
     * ⭐️
     * 以下は広告に関わる処理です！
     */
    private fun initAdViews(adInfo: VideoReward.AdInfo?) {
        // The reward button is hidden with no ad info, with a movieAdId of 0, while a bonus is
        // shown, or when the fragment was added with the tag "streaming".
        if (adInfo == null || adInfo.movieAdId == 0L || bonusFrame.visibility == View.VISIBLE || tag == "streaming") {
            rewardButton.visibility = View.GONE
            rewardBadge.visibility = View.GONE
        } else {
            // With plays left, the pink button shows the reward points and the badge shows the
            // remaining count; with none left, a gray button shows the empty text and the badge is
            // hidden.
            if (adInfo.playTimes > 0) {
                rewardButton.visibility = View.VISIBLE
                rewardButton.setBackgroundResource(R.drawable.bg_round_pink_button_48)
                rewardButton.text = getString(R.string.video_ad_bonus, adInfo.rewordPoint)
                rewardBadge.visibility = View.VISIBLE
                rewardBadge.text = getString(R.string.digit_3, adInfo.playTimes)
            } else {
                rewardButton.visibility = View.VISIBLE
                rewardButton.setBackgroundResource(R.drawable.bg_gray_label)
                rewardButton.text = getString(R.string.video_ad_empty)
                rewardBadge.visibility = View.GONE
            }
        }
    }

    fun createAndLoadRewardedAd(context: Context?) {

        // Each call starts a separate load, and whichever load finishes last sets rewardedAd.
        val adUnitId = getString(R.string.ad_unit_id)
        val adRequest = AdRequest.Builder().build()

        // Loads with the fragment's own context rather than the parameter, so it relies on the
        // fragment being attached.
        RewardedAd.load(this.context, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Only these four codes are logged; any other failure code just clears the ad.
                when (adError.code) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> LogUtil.e("onAdFailedToLoad", "ERROR_CODE_INTERNAL_ERROR")
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> LogUtil.e("onAdFailedToLoad", "ERROR_CODE_INVALID_REQUEST")
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> LogUtil.e("onAdFailedToLoad", "ERROR_CODE_NETWORK_ERROR")
                    AdRequest.ERROR_CODE_NO_FILL -> LogUtil.e("onAdFailedToLoad", "ERROR_CODE_NO_FILL")
                }

                rewardedAd = null

            }

            override fun onAdLoaded(ad: RewardedAd) {
                LogUtil.d("ADMOB-TAG", "Ad was loaded.")
                // Stored for the reward button, which clears it again after showing it once.
                rewardedAd = ad
            }

        })

    }

    /**
     * Returns without a request when there is no ad info or its movieAdId is 0.
     */
    fun getReward(adInfo: VideoReward.AdInfo?) {
        LogUtil.d("get VideoReward at RecoveryPoint")
        if (adInfo == null || adInfo.movieAdId == 0L ) {
            return
        }

        if (adInfo.playTimes > 0) {
            // ApiTask.Failed.None is passed, so a failed report shows nothing and adInfo is left
            // unchanged.
            ApiTask2<VideoReward.AdInfo>(this, ApiTask.Failed.None, {
                Backend.sharedInstance(it).usersFinishMovieAd(adInfo)
            }).onSuccess {

                this.adInfo = it

                initAdViews(this.adInfo)

                // initViews runs again after the reward so that the displayed points and the
                // choice of buttons are recalculated.
                initViews()

                DialogUtil.forConfirm(activity)
                        .alert(getString(R.string.got_point, it.rewordPoint)) {

                        }
            }.withLoading().execute()

        } else {
            // With no plays left, only the empty-ad alert is shown and nothing is sent to the
            // server.
            DialogUtil.forConfirm(activity)
                    .alert(getString(R.string.video_ad_empty)) {

                    }
        }

    }

}
