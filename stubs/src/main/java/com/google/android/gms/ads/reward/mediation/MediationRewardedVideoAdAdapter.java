package com.google.android.gms.ads.reward.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * Stand-in for the Mobile Ads rewarded-video mediation adapter contract: what an adapter
 * implements.
 */
public interface MediationRewardedVideoAdAdapter {
    void initialize(Context context, MediationAdRequest mediationAdRequest, String userId, MediationRewardedVideoAdListener listener, Bundle serverParameters, Bundle networkExtras);

    void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle networkExtras);

    void showVideo();

    boolean isInitialized();

    void onDestroy();

    void onPause();

    void onResume();
}
