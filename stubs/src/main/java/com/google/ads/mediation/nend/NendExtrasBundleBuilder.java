package com.google.ads.mediation.nend;

import android.os.Bundle;

/**
 * Stand-in for nend's network-extras builder: puts the chosen types (enum names) into the
 * Bundle; nothing reads them in this build.
 */
public class NendExtrasBundleBuilder {
    private final Bundle bundle = new Bundle();

    public NendExtrasBundleBuilder setInterstitialType(NendAdapter.InterstitialType type) {
        bundle.putString("interstitialType", type.name());
        return this;
    }

    public NendExtrasBundleBuilder setNativeAdsType(NendMediationAdapter.FormatType type) {
        bundle.putString("nativeAdsType", type.name());
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
