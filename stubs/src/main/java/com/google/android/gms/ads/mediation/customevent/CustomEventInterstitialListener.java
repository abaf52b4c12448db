package com.google.android.gms.ads.mediation.customevent;

/**
 * Stand-in for the Mobile Ads custom-event interstitial callbacks an adapter reports to.
 */
public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();
}
