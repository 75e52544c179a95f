/* Stand-in for the Google Mobile Ads SDK (the served play-services-ads is older than this API): no ad is filled
 * unless a test sets one up with RewardedAd.fill, and no reward is given but by that ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, where the real call starts the SDK's initialization.
     */
    public static void initialize(Context context) {
    }
}
