package com.google.android.gms.ads.mediation;

/**
 * Stand-in for the Mobile Ads marker of adapters that take network extras
 * (AdRequest.Builder.addNetworkExtrasBundle keys).
 */
public interface MediationExtrasReceiver {
}
