/* Stand-in for the Google Mobile Ads SDK (the served play-services-ads is older than this API): no ad is filled
 * unless a test sets one up with RewardedAd.fill, and no reward is given but by that ad. */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
