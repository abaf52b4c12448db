package com.google.ads.mediation.nend;

/**
 * Stand-in for nend's native/video mediation adapter for Mobile Ads: only its format type
 * enum; it never serves an ad.
 */
public class NendMediationAdapter {
    public enum FormatType {
        TYPE_VIDEO
    }
}
