/*
 * Runs MaioAdapter through both ad formats in one Robolectric activity and prints every listener
 * callback instead of asserting. The rewarded video is initialised with server parameters that
 * carry a JSON mediaId and zoneId. It is loaded once before and once after MaioAds.setReadyForTest
 * marks its zone, then shown. The interstitial follows the same steps with the JSON passed as the
 * request's token, so the printed order can be set beside the sequences MaioAdapterTest asserts.
 */
package jp.obvanex.sdk.android.mediation;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import jp.obvanex.sdk.android.MaioAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: plays the ad SDK's part for {@link MaioAdapter} (which the SDK loads by name from its
 * mediation settings) on the maio stand-in, and prints the callbacks the adapter gives.
 * Not matched by Surefire's default includes; run it with
 *
 *   mvn -B -q test -Dtest=MaioAdapterExample
 */
@RunWith(RobolectricTestRunner.class)
public class MaioAdapterExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== rewarded video (zone \"video\")");
        MaioAdapter video = new MaioAdapter();
        Bundle server = new Bundle();
        // The adapter reads this JSON from the key parameter, and its zoneId names the zone that
        // setReadyForTest must mark.
        server.putString("parameter", "{\"mediaId\":\"exampleMedia\",\"zoneId\":\"video\"}");
        // The listener is passed only here, so initialize has to come before loadAd for the load
        // callbacks to reach it.
        video.initialize(activity, null, "user1", new PrintingRewardListener(), server, null);
        System.out.println("initialised: " + video.isInitialized());
        System.out.println("load, no ad in the zone:");
        video.loadAd(null, server, null);
        MaioAds.setReadyForTest("video");
        System.out.println("load, zone ready:");
        video.loadAd(null, server, null);
        System.out.println("show:");
        video.showVideo();

        System.out.println("== interstitial (zone \"inter\")");
        MaioAdapter interstitial = new MaioAdapter();
        String appToken = "{\"mediaId\":\"exampleMedia\",\"zoneId\":\"inter\"}";
        System.out.println("request, no ad in the zone:");
        // The interstitial has no separate initialise call; the request takes the JSON as its
        // token along with a new listener each time.
        interstitial.requestInterstitialAd(activity, new PrintingInterstitialListener(), appToken, null, null);
        MaioAds.setReadyForTest("inter");
        System.out.println("request, zone ready:");
        interstitial.requestInterstitialAd(activity, new PrintingInterstitialListener(), appToken, null, null);
        System.out.println("show:");
        interstitial.showInterstitial();
    }

    static class PrintingRewardListener implements MediationRewardedVideoAdListener {
        public void onAdLoaded(MediationRewardedVideoAdAdapter a) { System.out.println("  onAdLoaded"); }
        /**
         * Every code is labelled no fill without being checked; the label is only a caption in
         * this printout.
         */
        public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { System.out.println("  onAdFailedToLoad(" + code + " = no fill)"); }
        public void onAdOpened(MediationRewardedVideoAdAdapter a) { System.out.println("  onAdOpened"); }
        public void onVideoStarted(MediationRewardedVideoAdAdapter a) { System.out.println("  onVideoStarted"); }
        public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem r) { System.out.println("  onRewarded(amount " + r.getAmount() + ")"); }
        public void onAdClosed(MediationRewardedVideoAdAdapter a) { System.out.println("  onAdClosed"); }
    }

    static class PrintingInterstitialListener implements CustomEventInterstitialListener {
        public void onAdLoaded() { System.out.println("  onAdLoaded"); }
        public void onAdFailedToLoad(int code) { System.out.println("  onAdFailedToLoad(" + code + " = no fill)"); }
        public void onAdOpened() { System.out.println("  onAdOpened"); }
        public void onAdClosed() { System.out.println("  onAdClosed"); }
    }
}
