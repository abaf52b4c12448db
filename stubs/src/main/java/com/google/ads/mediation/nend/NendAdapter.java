package com.google.ads.mediation.nend;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/**
 * Stand-in for the nend mediation adapter for Mobile Ads: only the class (key of the network
 * extras) and its interstitial type; it never serves an ad.
 */
public class NendAdapter implements MediationExtrasReceiver {
    public enum InterstitialType {
        TYPE_VIDEO
    }
}
