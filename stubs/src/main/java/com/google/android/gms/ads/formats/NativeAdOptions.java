package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Mobile Ads native ad options: default options only, nothing configurable.
 */
public final class NativeAdOptions {
    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
