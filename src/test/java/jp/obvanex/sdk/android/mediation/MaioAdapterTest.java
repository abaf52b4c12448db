/*
 * Drives MaioAdapter's rewarded-video and interstitial paths the way mediation does. Proxy
 * listeners write each callback into one shared list, and the test compares the exact sequence.
 * For each format, the expected order is a failure with code 3, then a load once
 * MaioAds.setReadyForTest marks the zone, then the show callbacks.
 */
package jp.obvanex.sdk.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obvanex.sdk.android.MaioAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The maio adapter as the ad SDK's mediation drives it. */
@RunWith(RobolectricTestRunner.class)
public class MaioAdapterTest {

    private final List<String> calls = new ArrayList<String>();
    private final MaioAdapter adapter = new MaioAdapter();
    private Activity activity;

    @Before
    public void setUp() {
        // Clears the static flag before each test, because both tests begin by asserting that the
        // adapter is not yet initialised.
        ReflectionHelpers.setStaticField(MaioEventForwarder.class, "initialized", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Initialise starts maio; no fill while the zone can't show, loaded when it can, and a finished video is a reward
    @Test
    public void rewardedVideoAnswersNoFillUntilReady_andForwardsAFinishedVideoAsReward() {
        Bundle server = parameter("{\"mediaId\":\"m1\",\"zoneId\":\"video\"}");
        assertFalse(adapter.isInitialized());
        adapter.initialize(activity, null, "user", recorder(MediationRewardedVideoAdListener.class), server, null);
        assertTrue(adapter.isInitialized());
        adapter.loadAd(null, server, null);
        MaioAds.setReadyForTest("video");
        adapter.loadAd(null, server, null);
        adapter.showVideo();
        // The proxy appends the numbers: 3 is the Integer argument, and 1 is
        // RewardItem.getAmount().
        assertEquals(Arrays.asList("onAdFailedToLoad 3", "onAdLoaded", "onAdOpened", "onVideoStarted", "onRewarded 1", "onAdClosed"), calls);
    }

    // The interstitial initialises maio itself, answers no fill / loaded, shows; a token that is no JSON keeps the zone
    @Test
    public void interstitialLoadsWhenItsZoneIsReady_andANonJsonTokenKeepsTheZone() {
        CustomEventInterstitialListener listener = recorder(CustomEventInterstitialListener.class);
        assertFalse(adapter.isInitialized());
        adapter.requestInterstitialAd(activity, listener, "{\"mediaId\":\"m1\",\"zoneId\":\"inter\"}", null, null);
        assertTrue(adapter.isInitialized());
        MaioAds.setReadyForTest("inter");
        // This token is not JSON. The load still succeeds on the zone kept from the first request,
        // which the second half of the test name asserts.
        adapter.requestInterstitialAd(activity, listener, "m1", null, null);
        adapter.showInterstitial();
        assertEquals(Arrays.asList("onAdFailedToLoad 3", "onAdLoaded", "onAdOpened", "onAdClosed"), calls);
        // Once the interstitial has been shown, the zone no longer reports that it can show.
        assertFalse(MaioAds.canShow("inter"));
    }

    private static Bundle parameter(String json) {
        Bundle b = new Bundle();
        b.putString("parameter", json);
        return b;
    }

    /** A listener that writes down each callback: its name, an error code or the reward amount. */
    private <T> T recorder(Class<T> type) {
        // Proxy.newProxyInstance accepts only interfaces, so type must be one. Each call is logged
        // and returns null, which suits the void listener methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) {
                StringBuilder s = new StringBuilder(m.getName());
                for (Object a : args == null ? new Object[0] : args) {
                    if (a instanceof Integer) s.append(' ').append(a);
                    if (a instanceof RewardItem) s.append(' ').append(((RewardItem) a).getAmount());
                    // Any other non-null argument except the adapter itself is logged after a ?,
                    // so an unexpected argument breaks the list comparison. Example:
                    // onAdLoaded(adapter) records just onAdLoaded.
                    if (a != null && a != adapter && !(a instanceof Integer) && !(a instanceof RewardItem)) s.append(" ?").append(a);
                }
                calls.add(s.toString());
                return null;
            }
        }));
    }
}
