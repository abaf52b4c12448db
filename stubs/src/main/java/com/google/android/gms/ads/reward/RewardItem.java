package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Mobile Ads reward description passed with onRewarded.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
