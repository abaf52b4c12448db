/*
 * Drives the special seller's WebView page and the charge screen against the local game server.
 * WebView link taps are faked, and payments are finished with
 * BillingClient.completePurchaseForTest. Each test stores its own uuid, so the server's records
 * for one test do not show up in another. Grants are checked by counting owned item ids in a
 * range, after the purchase completes and the lottery animation has been idled past.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import com.android.billingclient.api.BillingClient;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.GameServer;

/** The special seller (free and paid draws) and the 稲 charge screen. */
@RunWith(RobolectricTestRunner.class)
public class SpecialSellerAndChargeTest {

    @Rule
    public final TestRule support = rule();

    /**
     * The base URL the seller page loads from; its port is StandInServer.PORT.
     */
    static final String WEB = "http://localhost:18080/myojiBakumatsuWeb/";
    /**
     * Static, so the charge product is added to the shared server only once per JVM, even though
     * each test runs on a new instance.
     */
    static boolean seeded;
    GameServer server;
    String uuid;

    @Before
    public void setUp() throws Exception {
        server = server();
        // nanoTime makes the uuid unique per test. It is stored in prefs before any activity
        // starts, so pages are requested for it.
        uuid = "seller" + System.nanoTime();
        prefs().edit().putString(app().getString(R.string.uuid), uuid).commit();
    }

    /** Follows a link of the seller page as the WebView would, then lets the lottery animation (1.2 s) end. */
    static void link(SpecialSellerActivity a, String page) {
        WebView w = (WebView) a.findViewById(R.id.webView);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, WEB + page);
        idle(1300);
    }

    /**
     * Counts owned item ids in from..to, both ends included; for example, owned(648, 662) is 1
     * after one free draw.
     */
    static long owned(int from, int to) {
        return ((List<Map>) user().getItems()).stream().map(m -> (Integer) m.get("item_id")).filter(id -> id >= from && id <= to).count();
    }

    @Test
    public void sellerPageOpensWithTheDescriptionOnFirstVisit() {
        SpecialSellerActivity a = start(SpecialSellerActivity.class, null);
        WebView w = (WebView) a.findViewById(R.id.webView);
        assertEquals(WEB + "specialSellerAndroid.htm?uuid=" + uuid, shadowOf(w).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Closing the first-visit description clears firstTime, so the description will not show
        // again.
        assertFalse(prefs().getBoolean("firstTime", true));
        link(a, "650.png");
        assertEquals(master().getItem(650).get("item_name"), dialogText(R.id.titleTextView));
    }

    @Test
    public void freeDrawGrantsAnItemAndIsRecordedWithTheServer() throws Exception {
        // Registers the uuid with the server first, so the draw can be recorded there. The server
        // page is polled with waitUntil rather than checked once.
        web("userRegist.htm", "uuid", uuid, "myoji", "m", "nickname", "n", "spouseName", "s");
        SpecialSellerActivity a = start(SpecialSellerActivity.class, null);
        link(a, "get11220.htm");
        assertEquals(1L, owned(648, 662));
        assertTrue(dialogText(R.id.titleTextView).endsWith("が当たりました！"));
        assertEquals(1, user().getVillageHistory("50").size());
        waitUntil(() -> web("specialSellerAndroid.htm", "uuid", uuid).contains("無料(受取済)"));
    }

    @Test
    public void paidDrawIsGrantedOnlyOncePaid() {
        SpecialSellerActivity a = start(SpecialSellerActivity.class, null);
        link(a, "11221.htm");
        assertEquals(0L, owned(663, 680));
        // A non-null result means a purchase was pending. Until it completes, no item in 663..680
        // is owned.
        assertNotNull(BillingClient.completePurchaseForTest());
        idle(1300);
        assertEquals(1L, owned(663, 680));
    }

    @Test
    public void rankPrizeRaisesTheRankUpTo295AndIsRefusedAbove() {
        // From rank 293 the prize adds 2, giving 295. At 295, product 11225 is refused; at 294,
        // product 11226 is refused too, and no purchase is left pending.
        prefs().edit().putInt("officeRank", 293).commit();
        SpecialSellerActivity a = start(SpecialSellerActivity.class, null);
        link(a, "11226.htm");
        assertNotNull(BillingClient.completePurchaseForTest());
        idle(1300);
        assertEquals(295, prefs().getInt("officeRank", 0));
        assertEquals(1, user().getOfficeRankHistory().size());
        assertTrue(dialogText(R.id.messageTextView).startsWith("おめでとうございます。官位が2上がり、"));
        link(a, "11225.htm");
        assertEquals("太政大臣以上の官位を持っている場合、購入できません", message());
        prefs().edit().putInt("officeRank", 294).commit();
        link(a, "11226.htm");
        assertEquals("左大臣以上の官位を持っている場合、購入できません", message());
        assertNull(BillingClient.completePurchaseForTest());
    }

    @Test
    public void helpButtonOpensTheSellerHelp() {
        SpecialSellerActivity a = start(SpecialSellerActivity.class, null);
        click(a, R.id.howToUseButton);
        Intent i = started(a);
        assertEquals(HowToUseActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("specialSeller", i.getStringExtra("name"));
    }

    @Test
    public void chargeAddsTheProductsIneOnlyWhenPaid() throws Exception {
        if (!seeded) {
            server.addChargeProduct("test.ine1000", "稲1000", 1000);
            seeded = true;
        }
        ChargeActivity a = start(ChargeActivity.class, null);
        ListView lv = list(a);
        // The product list is filled asynchronously, hence the wait and idle before scanning for
        // the seeded row's label.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        idle();
        int pos = 0;
        while (!"稲1000\n1000稲".equals(lv.getAdapter().getItem(pos))) {
            pos++;
        }
        tap(lv, pos);
        assertEquals(0, ine());
        // ine stays 0 until the purchase completes. Then 1000 is added, shown and logged as an ine
        // use of kind "4".
        assertNotNull(BillingClient.completePurchaseForTest());
        idle();
        assertEquals(1000, ine());
        assertEquals("1000\n稲", text(a, R.id.ineTextView));
        assertEquals("1000稲をチャージしました！", message());
        assertEquals("4", lastIneUse().get("ine_use_kind"));
        assertEquals(1000, lastIneUse().get("ine"));
    }
}
