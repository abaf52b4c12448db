/*
 * Runs VillageActivity.update() over due timed events and checks that each one shows its message,
 * starts its screen on the pressed button and re-stamps its clock. The main test makes every clock
 * in CLOCKS due at once and calls update() once per event. It opens a fresh village whenever the
 * last one finished, so SCREEN_EVENTS fixes the order update() must keep. The other tests check
 * that update() waits while a building awaits placement or isEvent is set, and that neither a
 * revolt with no rebel nor a pause and resume stops later events.
 */
package net.obdefen.myojiBakumatsu;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The village's timed-event dispatcher: each event made due by its clock starts its screen, one per tick. */
@RunWith(RobolectricTestRunner.class)
public class VillageEventsDispatchTest {

    @Rule
    public final TestRule support = rule();

    /** The screen events in the order update() tries them: clock (pref, or DB defaults key of a quest), message, screen, weekday (yyyyMMdd % 7). */
    private static final Object[][] SCREEN_EVENTS = {
        {"openCountry", "黒船がやってきました", OpenCountryActivity.class},
        {"ansei", "安政の大獄が始まりました", AnseiActivity.class},
        {"restoration", "京で何かが起こったようです", RestorationActivity.class},
        {"imperialTime", "朝廷から使者が来ました", ImperialActivity.class},
        {"godTime", "仙人が現れました", GodActivity.class},
        {"comeOverTime", "ジョン万次郎がやってきました", ComeOverActivity.class},
        {"shipTime", "黒船がやってきました", ShipActivity.class},
        {"westSeaTime", "西洋人がやってきました", WestSeaActivity.class},
        {"noTime", "村で能会が開かれることになりました", NoActivity.class},
        {"kabukiTime", "村で歌舞伎が開かれることになりました", KabukiActivity.class},
        {"fireworksTime", "村で花火大会が開かれることになりました", FireworksActivity.class},
        {"sumoTime", "村で相撲が開かれることになりました", SumoActivity.class},
        {"festivalTime", "村で祭が開かれることになりました", FestivalActivity.class},
        {"movementTime", "村で「ええじゃないか」が起きました", MovementActivity.class},
        {"historicalTime", "古文書が発見されました", HistoricalActivity.class},
        {"domainMessengerTime", "藩の使者がやってきました", DomainMessengerActivity.class},
        {"dangoTime", "団子屋が訪ねてきました", DangoActivity.class, 1},
        {"wellTime", "村人が訪ねてきました", WellActivity.class, 2},
        {"vegetableTime", "村人が訪ねてきました", VegetableActivity.class, 3},
        {"sobaTime", "蕎麦屋が訪ねてきました", SobaActivity.class, 4},
        {"sushiTime", "寿司屋が訪ねてきました", SushiActivity.class, 5},
        {"fruitsTime", "村人が訪ねてきました", FruitsActivity.class, 6},
        {"tonoTime", null, null, 0}, // one of TONO at random
    };
    /**
     * The test looks a screen up here by the message actually shown, so a tono message missing
     * from this map fails the check.
     */
    private static final Map<String, Class<?>> TONO = Map.of("殿に呼ばれました", TonoActivity.class,
            "勝海舟が村にやってきました", KaishuActivity.class, "山岡鉄舟が村にやってきました", TesshuActivity.class,
            "高橋泥舟が村にやってきました", DeishuActivity.class, "藤田東湖が村にやってきました", TokoActivity.class,
            "ハリスが村にやってきました", HarrisActivity.class, "グラバーが村にやってきました", GloverActivity.class);

    @Before
    public void setUp() throws Exception {
        registered();
    }

    /** Every clock due at once (the buildings, items and population each needs in place): the events come one by one in update()'s order. */
    @Test
    public void everyDueEventStartsItsScreenInTurn() {
        // Taken before any clock is written, so a fired clock at or after this moment proves it
        // was re-stamped rather than left at 1.
        long start = System.currentTimeMillis();
        user().insertResident("鈴木", 1200, "4", "1", "0"); // >1100, and a family that can revolt
        for (int item : new int[] {535, 501}) {
            user().insertItem(master().getItem(item));
        }
        int x = 0;
        // x counts up from 0, so the twelve buildings take distinct cells (0,0) to (11,0).
        for (int building : new int[] {300, 385, 413, 419, 417, 386, 402, 403, 450, 421, 420, 390}) {
            user().insertBuilding(master().getItem(building), x++, 0);
        }
        android.content.SharedPreferences.Editor e = prefs().edit();
        for (String clock : CLOCKS) {
            e.putLong(clock, 1);
        }
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour and 16 * 60000 ms is sixteen minutes. The old loginBonusDate
        // makes the daily bonus due, and the test meets it after the screen events.
        e.putLong("lastBootTime", now - 3600000).putLong("battleTime", now - 16 * 60000) // battle: left for 16 min
                .putInt("loginBonusDate", 20000101).commit();

        VillageActivity a = openVillage();
        a.update(); // a: the merchant (not exclusive), b: the review request
        assertTrue(prefs().getBoolean("seller", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sellerImageButton).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.reviewCloseButton).performClick();
        a.update(); // 1
        startsScreen(a, "村に敵が現れました", BUTTON_POSITIVE, BattleActivity.class);
        assertTrue(prefs().getLong("battleTime", 0) >= start);

        // startsScreen saw the activity finishing, so the next update() needs a newly opened
        // village.
        a = openVillage();
        a.update(); // 2, refused
        assertTrue(message().startsWith("隣村から"));
        // The first negative press refuses the immigrant and the second closes the reply. The
        // revolt below takes two presses the same way.
        press(BUTTON_NEGATIVE);
        press(BUTTON_NEGATIVE);
        a.update(); // 3
        assertEquals("村で鈴木家が反乱を起こしました", message());
        press(BUTTON_NEGATIVE);
        press(BUTTON_NEGATIVE);
        // If isEvent were still set, later updates would show nothing, as the second test checks.
        assertFalse(a.isEvent);

        int weekday = today() % 7;
        for (Object[] event : SCREEN_EVENTS) {
            if (event.length > 3 && (Integer) event[3] != weekday) continue;
            if (a.isFinishing()) a = openVillage();
            a.update();
            String shown = message();
            // The tono row has no message, so its screen is found in TONO by the message that was
            // shown.
            Class<?> screen = event[1] == null ? TONO.get(shown) : (Class<?>) event[2];
            assertTrue(shown, event[1] == null ? screen != null : shown.equals(event[1]));
            startsScreen(a, shown, BUTTON_NEGATIVE, screen);
            String clock = (String) event[0];
            // Pref clocks are re-stamped to the current time. openCountry, ansei and restoration
            // are instead set to "1" in the DB defaults.
            if (clock.endsWith("Time")) {
                assertTrue(clock, prefs().getLong(clock, 0) >= start);
            } else {
                assertEquals(clock, "1", user().getDefaults(clock));
            }
        }

        a = openVillage();
        a.update(); // 27
        assertTrue(message().startsWith("本日の"));
        press(BUTTON_NEGATIVE);
        // today() % 3 picks what follows the bonus. With 0 a villager comes, whose screen finishes
        // the activity, so a new village is opened. With 1 a fine-weather message needs one more
        // press. With 2 nothing follows.
        if (today() % 3 == 0) {
            startsScreen(a, "村人が訪ねてきました", BUTTON_NEGATIVE, VillagerActivity.class);
            a = openVillage();
        } else if (today() % 3 == 1) {
            press(BUTTON_NEGATIVE); // 晴天
        }
        a.update(); // 28
        startsScreen(a, "村に高杉晋作がやってきました", BUTTON_NEGATIVE, ComeFamousActivity.class);
        Intent famous = shadowOf(a).peekNextStartedActivity();
        assertEquals("高杉", famous.getStringExtra("myoji"));
        assertEquals(1, famous.getIntExtra("comeFamousId", 0));
        assertTrue(prefs().getLong("comeFamousTime", 0) >= start);

        // If the latest alert is still the same after the next update(), no new dialog appeared.
        AlertDialog last = alert();
        a = openVillage();
        a.update(); // all handled: nothing more is due
        assertFalse(a.isEvent);
        assertSame(last, alert());
    }

    /** No event starts while a building waits to be placed or while another dialog is up. */
    @Test
    public void noEventWhilePlacingOrWhileADialogIsUp() {
        prefs().edit().putLong("godTime", 1).commit();
        // Copied into a HashMap so it travels as a Serializable extra. While this purchase waits
        // for placement, update() must show nothing even though godTime is due.
        Map house = master().getItem(300);
        VillageActivity a = openVillage(new Intent(app(), VillageActivity.class).putExtra("purchaseBuilding", new HashMap<Object, Object>(house)));
        a.update();
        assertNull(alert());
        a.purchaseBuilding = null;
        a.isEvent = true;
        a.update();
        assertNull(alert());
        a.isEvent = false;
        a.update();
        assertEquals("仙人が現れました", message());
    }

    /** A revolt due with no family large enough to rise, and a village left and come back to: later events still come. */
    @Test
    public void eventsGoOnAfterARevoltWithNoRebelAndAfterLeaving() {
        // Five members, one short of the six that revolt in VillageJobsTest. With
        // lastCommingUpTime 1 the revolt is due, yet it shows nothing.
        user().insertResident("鈴木", 5, "4", "1", "0");
        prefs().edit().putLong("godTime", 1).putLong("lastCommingUpTime", 1).commit();
        VillageActivity a = openVillage();
        a.update();
        assertNull(alert());
        // Pauses and resumes the last started activity. mTimer must be non-null afterwards, and
        // godTime's event must still fire.
        STARTED.get(STARTED.size() - 1).pause().resume();
        assertNotNull(a.mTimer);
        a.update();
        assertEquals("仙人が現れました", message());
    }

    /**
     * The message doubles as assertion text, so a failing screen or finishing check names the
     * event it belongs to.
     */
    private static void startsScreen(VillageActivity a, String message, int button, Class<?> screen) {
        assertEquals(message, message());
        press(button);
        assertEquals(message, screen.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
