package jp.obvanex.sdk.android;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the maio video ad SDK: init reports onInitialized at once; no zone has an ad
 * (canShow false) unless a test calls {@link #setReadyForTest}. show() on a ready zone plays it
 * at once (open, start, finish not skipped, close) and empties the zone again.
 */
public final class MaioAds {
    private static final Set<String> readyZones = new HashSet<String>();
    private static MaioAdsListenerInterface listener;

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface l) {
        listener = l;
        l.onInitialized();
    }

    public static boolean canShow(String zoneId) {
        return readyZones.contains(zoneId);
    }

    public static void show(String zoneId) {
        if (listener == null || !readyZones.remove(zoneId)) {
            return;
        }
        listener.onOpenAd(zoneId);
        listener.onStartedAd(zoneId);
        // Playtime and duration are always 15 here, not the real video's.
        listener.onFinishedAd(15, false, 15, zoneId);
        listener.onClosedAd(zoneId);
    }

    /** Test hook: the next canShow(zoneId) is true, until show(zoneId) plays it. */
    public static void setReadyForTest(String zoneId) {
        readyZones.add(zoneId);
    }
}
