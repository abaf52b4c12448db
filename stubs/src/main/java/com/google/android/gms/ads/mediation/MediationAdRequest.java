package com.google.android.gms.ads.mediation;

/**
 * Stand-in for the Mobile Ads mediation request handed to adapters: a marker type, no members
 * are used.
 */
public interface MediationAdRequest {
}
