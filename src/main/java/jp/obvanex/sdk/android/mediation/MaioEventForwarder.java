/*
 * Bridges the ad SDK's single process-wide listener to the mediation listeners. One private
 * instance is registered at init, and the static fields remember whichever rewarded or
 * interstitial request called show last, so each callback goes only to that caller. initialize
 * must come first, and isInitialized stays false until the SDK calls onInitialized.
 */
package jp.obvanex.sdk.android.mediation;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListenerInterface;

/**
 * maio SDK のイベントを AdMob メディエーションのリスナーへ転送する。
 * maio に登録するリスナーはプロセスで1つなので、最後に show を頼んだ側のリスナーへ流す。
 */
public class MaioEventForwarder implements MaioAdsListenerInterface {
    private static final MaioEventForwarder instance = new MaioEventForwarder();
    /**
     * Fixed reward passed on every unskipped finish: an amount of 1 with an empty type.
     */
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private static boolean initialized;
    private static MediationRewardedVideoAdAdapter rewardAdapter;
    private static MediationRewardedVideoAdListener rewardListener;
    private static CustomEventInterstitialListener interstitialListener;

    private MaioEventForwarder() {
    }

    public static void initialize(Context context, String mediaId) {
        // The context must be an Activity, or this cast throws ClassCastException.
        MaioAds.init((Activity) context, mediaId, instance);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void showVideo(String zoneId, MediationRewardedVideoAdAdapter adapter, MediationRewardedVideoAdListener listener) {
        rewardAdapter = adapter;
        rewardListener = listener;
        // Cleared so a previous interstitial caller gets no open or close events for this video.
        interstitialListener = null;
        MaioAds.show(zoneId);
    }

    public static void showInterstitial(String zoneId, CustomEventInterstitialListener listener) {
        interstitialListener = listener;
        // Only the listener is cleared; the old adapter stays but is never used, because every
        // reward callback checks rewardListener first.
        rewardListener = null;
        MaioAds.show(zoneId);
    }

    @Override
    public void onInitialized() {
        initialized = true;
    }

    @Override
    public void onOpenAd(String zoneId) {
        if (rewardListener != null) {
            rewardListener.onAdOpened(rewardAdapter);
        }
        if (interstitialListener != null) {
            interstitialListener.onAdOpened();
        }
    }

    @Override
    public void onStartedAd(String zoneId) {
        // Video-start events exist only for rewarded ads; an interstitial gets nothing here.
        if (rewardListener != null) {
            rewardListener.onVideoStarted(rewardAdapter);
        }
    }

    // スキップされなかったときだけ報酬を渡す
    @Override
    public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
        if (rewardListener != null && !skipped) {
            rewardListener.onRewarded(rewardAdapter, REWARD);
        }
    }

    @Override
    public void onClosedAd(String zoneId) {
        // Both checks run, but the show methods leave at most one listener set, so only one caller
        // hears the close.
        if (rewardListener != null) {
            rewardListener.onAdClosed(rewardAdapter);
        }
        if (interstitialListener != null) {
            interstitialListener.onAdClosed();
        }
    }
}
