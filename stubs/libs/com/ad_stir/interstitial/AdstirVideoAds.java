/* Stand-in for the AdStir video-ad SDK, which no registry serves: no ad is ever filled. */
package com.ad_stir.interstitial;

import android.app.Activity;

/**
 * Does nothing here, where the real SDK sets up its ads.
 */
public class AdstirVideoAds {
    public static void init(Activity activity, String mediaId, int... spotNos) {
    }
}
