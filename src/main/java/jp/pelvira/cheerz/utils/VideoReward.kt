/*
 * Wraps one rewarded video spot from the Adstir SDK for an activity, which must forward its
 * onResume, onPause and onDestroy here. showAd stores the caller's callback and starts the video.
 * The SDK listener only sets isRewarded when a reward is granted. The callback then runs on the
 * next onResume, which also clears the flag and loads the next ad.
 */
package jp.pelvira.cheerz.utils

import android.app.Activity

import com.ad_stir.interstitial.AdstirVideoAds
import com.ad_stir.videoreward.AdstirVideoReward
import com.ad_stir.videoreward.AdstirVideoRewardListener

import jp.pelvira.cheerz.lib.LogUtil

class VideoReward(activity:Activity) {
    companion object {
        private const val MEDIA_ID = "YOUR_MEDIA_ID"
        private const val SPOT_NO_1 = 1
    }

    private val reward: AdstirVideoReward
    /**
     * This is not cleared after it runs, so it stays set until the next showAd replaces it.
     */
    private var callback: (() -> Unit)? = null
    /**
     * Set from the SDK listener and consumed in onResume; several grants before one onResume
     * collapse into a single callback.
     */
    private var isRewarded = false

    class AdInfo(
            val movieAdId:Long,     // 動画情報ID
            val rewordPoint:Int,    // 報酬ポイント
            val playTimes:Int,      // 一日の再生回数制限
            val resetHour:Int) {    // リセット時間
    }

    init {
        reward = initializeReward(activity)
    }

    private fun initializeReward(activity: Activity):AdstirVideoReward {
        // The SDK is initialised before the reward object for the same media id and spot is
        // created.
        AdstirVideoAds.init(activity, MEDIA_ID, SPOT_NO_1)
        var reward = AdstirVideoReward(activity, MEDIA_ID, SPOT_NO_1)
        reward.setAdstirVideoRewardListener(object: AdstirVideoRewardListener {
            override fun onLoad(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onLoad($spotNo)")
            }

            override fun onFailed(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onFailed($spotNo)")
            }

            override fun onStart(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onStart($spotNo)")
            }

            override fun onStartFailed(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onStartFailed($spotNo)")
            }

            override fun onFinished(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onFinished($spotNo)")

            }

            // 動画広告が終了したとき呼び出されます。
            override fun onClose(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onClose($spotNo)")
            }

            // 動画広告が終了して、報酬を付与できる状態の時に呼び出されます。
            override fun onReward(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onReward($spotNo)")
                isRewarded = true
            }

            // 動画の視聴中に途中離脱した場合に呼び出されます。
            override fun onRewardCanceled(spotNo: Int) {
                LogUtil.d("AdstirVideoRewardListener", "onRewardCanceled($spotNo)")
            }
        })
        return reward
    }

    fun onResume() {
        reward.resume()
        reward.load()
        // If no reward arrived, or no showAd has set a callback, nothing runs here.
        if (isRewarded) {
            isRewarded = false
            callback?.invoke()
        }
    }

    fun onPause() {
        reward.pause()
    }

    fun onDestroy() {
        reward.destroy()
    }

    fun load() {
        reward.load()
    }

    fun showAd(callback:()->Unit) {
        this.callback = callback
        reward.showRewardVideo()
    }
}
