/* Stand-in for the AdStir video-ad SDK, which no registry serves: no ad is ever filled. */
package com.ad_stir.videoreward;

import android.app.Activity;

public class AdstirVideoReward {
    private final int spotNo;
    private AdstirVideoRewardListener listener;

    public AdstirVideoReward(Activity activity, String mediaId, int spotNo) {
        this.spotNo = spotNo;
    }

    public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
        this.listener = listener;
    }

    /**
     * Fails every load at once, where the real SDK fetches an ad first.
     */
    public void load() {
        if (listener != null) listener.onFailed(spotNo);
    }

    public void showRewardVideo() {
        if (listener != null) listener.onStartFailed(spotNo);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
