/*
 * Bridges Google Mobile Ads mediation to the MaioAds SDK, with one class serving both rewarded
 * video and interstitial requests. Each path parses a JSON parameter string carrying mediaId and
 * zoneId: the rewarded path reads it from the "parameter" extra, and the interstitial path reads
 * it from appToken. Initialization and showing go through the static MaioEventForwarder, so
 * initialized state is shared by all adapter instances. A load succeeds or fails at once,
 * depending on whether MaioAds.canShow reports the zone ready. On the rewarded side, initialize
 * must come before loadAd, because loadAd returns without any callback until the forwarder is
 * initialized.
 */
package jp.obvanex.sdk.android.mediation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import jp.obvanex.sdk.android.MaioAds;

import org.json.JSONException;
import org.json.JSONObject;

public class MaioAdapter implements MediationRewardedVideoAdAdapter, CustomEventInterstitial {

    /**
     * Listeners are kept so that the later show calls can pass them to the forwarder, which
     * reports playback events through them.
     */
    private MediationRewardedVideoAdListener mediationRewardedVideoAdListener;
    private CustomEventInterstitialListener customEventInterstitialListener;

    /**
     * mediaId is overwritten by every parse, on either path. The two zone IDs are kept apart so
     * that parsing for one ad type never replaces the other type's zone.
     */
    private String mediaId;
    private String rewardVideoZoneId;
    private String interstitialZoneId;

    // region implements MediationRewardedVideoAdAdapter

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String appToken, MediationRewardedVideoAdListener listener, Bundle mediationExtras, Bundle customEventExtras) {
        this.mediationRewardedVideoAdListener = listener;
        // Parsing has to come first, because initializing the forwarder needs mediaId.
        loadServerParameters(mediationExtras.getString("parameter"),true);

        if (!isInitialized()) {
            // Initialization runs only while the shared forwarder state says it has not happened
            // yet, so repeated requests do not initialize twice.
            MaioEventForwarder.initialize(context, mediaId);
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle mediationExtras, Bundle customEventExtras) {
        if (!isInitialized()) {
            return;
        }

        // Parsed again because this request's extras may name a different zone than the ones
        // passed to initialize.
        loadServerParameters(mediationExtras.getString("parameter"),true);

        // The zone is not fetched here. If canShow is false, the request is reported as
        // ERROR_CODE_NO_FILL.
        if (MaioAds.canShow(rewardVideoZoneId)) {
            if (mediationRewardedVideoAdListener != null) {
                mediationRewardedVideoAdListener.onAdLoaded(this);
            }
        }else {
            if(mediationRewardedVideoAdListener != null){
                mediationRewardedVideoAdListener.onAdFailedToLoad(this,AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    }

    @Override
    public void showVideo() {
        // The adapter passes itself so that the forwarder can name it as the source when it calls
        // the rewarded listener.
        MaioEventForwarder.showVideo(rewardVideoZoneId,this,mediationRewardedVideoAdListener);
    }

    /**
     * The SDK needs no lifecycle handling from this adapter, so pause, resume and destroy are
     * empty.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    // endregion

    // region implements CustomEventInterstitial

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String appToken, MediationAdRequest mediationAdRequest, Bundle mediationExtras) {
        customEventInterstitialListener = listener;
        // On this path the JSON string comes in as appToken, not as a "parameter" extra, and it
        // sets interstitialZoneId.
        loadServerParameters(appToken,false);

        if (!isInitialized()) {
            MaioEventForwarder.initialize(context, mediaId);
        }

        // Uses the same synchronous readiness check as loadAd, so there is no callback on load and
        // the outcome is known at once.
        if (MaioAds.canShow(interstitialZoneId)) {
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onAdLoaded();
            }
        } else {
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    }

    @Override
    public void showInterstitial() {
        // Uses the listener stored by the most recent requestInterstitialAd, so a request must
        // come before a show.
        MaioEventForwarder.showInterstitial(interstitialZoneId,customEventInterstitialListener);
    }

    // endregion

    @Override
    public boolean isInitialized() {
        return MaioEventForwarder.isInitialized();
    }

    // サーバーパラメータを格納
    private void loadServerParameters(String appToken,boolean isRewardZone) {
        try{
            // Example: {"mediaId":"m","zoneId":"z"} with isRewardZone true sets mediaId to "m" and
            // rewardVideoZoneId to "z". optString yields "" for a missing key.
            JSONObject params = new JSONObject(appToken);
            mediaId = params.optString("mediaId");
            if(isRewardZone) {
                rewardVideoZoneId = params.optString("zoneId");
            }else{
                interstitialZoneId = params.optString("zoneId");
            }
        } catch(JSONException e){
            Log.w("MaioAdapter Error","json"+"から"+"mediaid/zoneId 取得できなかった");
            // If the string is not JSON, the whole string is taken as mediaId and both zone IDs
            // keep their earlier values.
            mediaId = appToken;
        }
    }
}
