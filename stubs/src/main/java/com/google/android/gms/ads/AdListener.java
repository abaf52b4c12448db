package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads AdListener: callbacks of an ad load; in this stand-in only the
 * no-fill failure is ever delivered.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
