/* Stand-in for the AdStir video-ad SDK, which no registry serves: no ad is ever filled. */
package com.ad_stir.videoreward;

public interface AdstirVideoRewardListener {
    void onLoad(int spotNo);
    void onFailed(int spotNo);
    void onStart(int spotNo);
    void onStartFailed(int spotNo);
    void onFinished(int spotNo);
    void onClose(int spotNo);
    void onReward(int spotNo);
    void onRewardCanceled(int spotNo);
}
