package jp.obvanex.sdk.android;

/**
 * Stand-in for the maio SDK's event listener: the events {@link MaioAds} reports.
 */
public interface MaioAdsListenerInterface {
    void onInitialized();

    void onOpenAd(String zoneId);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    void onClosedAd(String zoneId);
}
