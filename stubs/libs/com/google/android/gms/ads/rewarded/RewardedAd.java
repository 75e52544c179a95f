/* Stand-in for the Google Mobile Ads SDK (the served play-services-ads is older than this API): no ad is filled
 * unless a test sets one up with RewardedAd.fill, and no reward is given but by that ad. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** The reward of the one ad that a test sets up; null: no ad fills. */
    public static RewardItem fill;

    private final RewardItem reward;

    private RewardedAd(RewardItem reward) {
        this.reward = reward;
    }

    /**
     * Calls back at once, on the caller's thread, where the real load runs asynchronously.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        RewardItem reward = fill;
        fill = null;
        if (reward == null) {
            callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
        } else {
            callback.onAdLoaded(new RewardedAd(reward));
        }
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Rewards at once and shows nothing.
        listener.onUserEarnedReward(reward);
    }
}
