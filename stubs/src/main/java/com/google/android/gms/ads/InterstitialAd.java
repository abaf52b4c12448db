package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads InterstitialAd: loads never fill, so isLoaded() stays false and
 * show() does nothing.
 */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
