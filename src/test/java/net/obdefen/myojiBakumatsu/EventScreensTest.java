/*
 * Drives each village event screen under Robolectric and checks what it leaves behind in the user
 * database, the shared preferences and the intent it hands back to the village. Every test starts
 * from a new install whose player surname is 佐藤. It opens a screen, advances it with tapNext and
 * reads the results through TestSupport helpers such as count, history, prefs and leftFor.
 * Table-driven tests call newInstall again inside their loop, so no row sees another row's items
 * or history. Local helpers place buildings, seed earlier satisfaction uses and count the taps a
 * screen needs before it hands control back.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import java.net.URLDecoder;
import java.util.Map;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The village event screens, started as the village starts them (plain intents unless noted). */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /**
     * Rule supplied by TestSupport.rule(), applied around every test in this class.
     */
    @Rule
    public final TestRule support = rule();

    @Before
    public void setUp() throws Exception {
        // Loop tests repeat this call once per row, so each row also starts from an empty village.
        newInstall("佐藤");
    }

    private static Activity open(Class<? extends Activity> c) {
        Activity a = start(c, null);
        // idle() drains queued main-looper work, so anything the screen applies while starting (a
        // rank rise, a used item) can be asserted as soon as open returns.
        idle();
        return a;
    }

    /** n of the building, placed on the map's first row. */
    private static void building(int itemId, int n) {
        // Copies go to consecutive first coordinates 0 to n-1, all with second coordinate 0; n of
        // zero places nothing.
        for (int i = 0; i < n; i++) {
            user().insertBuilding(master().getItem(itemId), i, 0);
        }
    }

    /** Taps "next" until the screen leaves; the share table must be up before the last tap. */
    private static int tapToVillage(Activity a) {
        int taps = 0;
        // peekNextStartedActivity only looks and does not consume, so the loop stops as soon as
        // the screen has asked for its next activity. The cap of 5 taps makes a screen that never
        // leaves fail the assertions below instead of looping forever.
        while (shadowOf(a).peekNextStartedActivity() == null && taps < 5) {
            tapNext(a);
            taps++;
        }
        // The share table must still be showing after the screen has asked to leave; the class
        // name becomes the failure message.
        assertTrue(a.getClass().getSimpleName(), shown(a, R.id.tableLayout));
        // The returned count is compared with each screen's expected tap count, for example 2 for
        // ShipActivity and 3 for AnseiActivity.
        leftFor(a, VillageActivity.class);
        return taps;
    }

    // One item given, history written, back to the village.
    @Test
    public void giftVisitorsGiveOneItemRecordItAndReturn() throws Exception {
        // Columns are: screen class, lowest and highest item id the gift may come from, the
        // history kind written, and the taps needed to get back. For example, HistoricalActivity
        // may give any id from 546 to 559, writes kind "32" and needs 2 taps, while
        // VillagerActivity writes kind "15".
        Object[][] rows = {
            {OpenCountryActivity.class, 139, 139, "32", 2}, {AnseiActivity.class, 180, 180, "32", 3},
            {ShipActivity.class, 192, 192, "32", 2}, {HistoricalActivity.class, 546, 559, "32", 2},
            {DomainMessengerActivity.class, 100, 111, "32", 2}, {TonoActivity.class, 187, 231, "32", 2},
            {GloverActivity.class, 431, 432, "32", 2}, {VillagerActivity.class, 566, 603, "15", 2},
        };
        for (Object[] r : rows) {
            newInstall("佐藤");
            String name = ((Class<?>) r[0]).getSimpleName();
            Activity a = open((Class<? extends Activity>) r[0]);
            assertEquals(name, r[4], tapToVillage(a));
            // The SUM of item_count being 1 means exactly one unit was given overall, not merely
            // one item row.
            assertEquals(name, 1, count("SELECT SUM(item_count) FROM item"));
            // The range bounds are bound as string parameters, so the single item owned must fall
            // within the row's id range.
            assertEquals(name, 1, count("SELECT COUNT(*) FROM item WHERE item_id BETWEEN ? AND ?", "" + r[1], "" + r[2]));
            assertEquals(name, 1, count("SELECT COUNT(*) FROM villageHistory"));
            assertEquals(name, 1, history((String) r[3]));
            // Only one item is owned at this point, so the first entry of getItems() is the gift,
            // and its name must appear in the screen's text.
            String item = ((Map) user().getItems().get(0)).get("item_name").toString();
            assertTrue(name, comments(a).contains(item));
        }
    }

    // The rank rises on opening; the first tap records it in the village history.
    @Test
    public void imperialEnvoyRaisesRank() {
        // Rank 4 is stored before opening, so the expected rank after the visit is 5.
        prefs().edit().putInt("officeRank", 4).commit();
        Activity a = open(ImperialActivity.class);
        // getByRank(5) yields the rank name that both the offer text and the appointment message
        // must contain.
        String rank = master().getByRank(5);
        assertEquals(5, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory"));
        assertTrue(comments(a).endsWith(rank + "の官位を授けよう"));
        tapNext(a);
        // The first tap swaps the offer for the appointment message and writes history kind "13".
        assertEquals("官位「" + rank + "」に任命されました！", comments(a));
        assertEquals(1, history("13"));
        tapNext(a);
        leftFor(a, VillageActivity.class);
    }

    // A screen recreated as on rotation keeps its event: the rank rises once, festival items are used once.
    @Test
    public void recreatedEventScreensApplyTheirEventOnce() {
        prefs().edit().putInt("officeRank", 4).commit();
        open(ImperialActivity.class);
        // recreate() rebuilds the latest activity as a configuration change would. Rank 5 and a
        // single officeRankHistory row show that the rise was not applied a second time.
        recreate();
        assertEquals(5, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory"));

        // Same setup as the FestivalActivity row of festivalsRaiseSatisfaction: venue 386, one
        // owned item 501 and four earlier satisfaction uses.
        building(386, 1);
        user().insertItem(master().getItem(501));
        satisfaction(4);
        open(FestivalActivity.class);
        // recreate returns the new instance, and that instance is the one tapped below.
        Activity a = recreate();
        // Exactly one item-614 use after recreation shows that the festival's use was recorded
        // once.
        assertEquals(1, count("SELECT COUNT(*) FROM used_item WHERE item_id=614"));
        tapNext(a);
        // The level-up announcement still comes from the recreated screen on its first tap.
        assertEquals("村人の満足度レベルが1に上がりました！", message());
    }

    // Manjiro's paddy boost is an item 43 "used" on opening.
    @Test
    public void manjiroGivesPaddyBoost() {
        Activity a = open(ComeOverActivity.class);
        // Item 43 is recorded as used while the screen starts, before any tap.
        assertEquals(1, count("SELECT COUNT(*) FROM used_item WHERE item_id=43"));
        tapNext(a);
        // The first tap writes history kind "14"; the second leaves for the village.
        assertEquals(1, history("14"));
        tapNext(a);
        leftFor(a, VillageActivity.class);
    }

    // The westerner hands the consulate (451) to the village to be placed.
    @Test
    public void westernerHandsOverConsulate() {
        Activity a = open(WestSeaActivity.class);
        tapNext(a);
        assertEquals(1, history("32"));
        tapNext(a);
        // purchaseBuilding is a serializable map, and the village receives it to place the
        // building.
        Map building = (Map) leftFor(a, VillageActivity.class).getSerializableExtra("purchaseBuilding");
        assertEquals(451, building.get("item_id"));
    }

    private static Activity famousVisitor() {
        // Unlike open, the visitor is started with an explicit intent that carries surname, given
        // name and comeFamousId 1. One tap brings up the join decision dialog.
        Intent i = new Intent(app(), ComeFamousActivity.class)
                .putExtra("myoji", "高杉").putExtra("namae", "晋作").putExtra("comeFamousId", 1);
        Activity a = start(ComeFamousActivity.class, i);
        idle();
        tapNext(a);
        return a;
    }

    // With room: the visitor joins, the id is kept.
    @Test
    public void famousVisitorJoinsWhenThereIsRoom() {
        Activity a = famousVisitor();
        assertEquals("高杉家が村に加わりました!", message());
        assertEquals(1, user().getMyojiPopulation("高杉"));
        // The visitor's id 1 is stored in prefs under comeFamousId once the family joins.
        assertEquals(1, prefs().getInt("comeFamousId", 0));
        assertEquals(1, history("18"));
        // The negative button of the join message closes it and returns to the village.
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);
    }

    // Without room: building a house needs 2000 稲, then the village places it with the family waiting.
    @Test
    public void famousVisitorWithoutRoomWaitsForAHouse() {
        // Eight 鈴木 residents take the room the test relies on, so the visitor cannot join
        // directly.
        user().insertResident("鈴木", 8, "4", "1", "0");
        // 1999 is one short of the 2000 the house costs.
        IneCrypt.setInePoints(app(), 1999);
        Activity a = famousVisitor();
        // Positive asks to build a house; with 1999 it fails with the shortage message.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("稲が足りません", message());
        // Dismissing the shortage with negative brings back the no-house offer.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(message().startsWith("住居が足りないため"));
        // Exactly 2000 is enough to build.
        IneCrypt.setInePoints(app(), 2000);
        press(AlertDialog.BUTTON_POSITIVE);
        // The village receives house 300 to place, together with the family's surname, a count of
        // 1 and the visitor id.
        Intent i = leftFor(a, VillageActivity.class);
        assertEquals(300, ((Map) i.getSerializableExtra("purchaseBuilding")).get("item_id"));
        assertEquals("高杉", i.getStringExtra("insertResidentMyoji"));
        assertEquals(1, i.getIntExtra("insertResidentNum", 0));
        assertEquals(1, i.getIntExtra("comeFamousId", 0));
        // Population stays 0 here; the family is passed along in the intent extras and is not
        // inserted by this screen.
        assertEquals(0, user().getMyojiPopulation("高杉"));
    }

    // Each shop gives its goods once per shop building it has in the village.
    @Test
    public void shopsGiveOneGiftPerBuilding() throws Exception {
        // Columns are: shop class, the building id placed twice, the id range of its goods, and
        // the history kind. For example, VegetableActivity may give any id from 606 to 609.
        Object[][] rows = {
            {DangoActivity.class, 402, 604, 604, "30"}, {WellActivity.class, 403, 605, 605, "32"},
            {VegetableActivity.class, 450, 606, 609, "31"}, {SobaActivity.class, 421, 568, 568, "30"},
            {FruitsActivity.class, 390, 622, 622, "15"},
        };
        for (Object[] r : rows) {
            newInstall("佐藤");
            String name = ((Class<?>) r[0]).getSimpleName();
            // Two buildings give a gift of 2, and the screen takes 2 taps to return.
            building((Integer) r[1], 2);
            Activity a = open((Class<? extends Activity>) r[0]);
            assertEquals(name, 2, tapToVillage(a));
            // Two units within the range, yet only one item row in total (next check), means the
            // goods stack into a single row.
            assertEquals(name, 2, count("SELECT SUM(item_count) FROM item WHERE item_id BETWEEN ? AND ?", "" + r[2], "" + r[3]));
            assertEquals(name, 1, count("SELECT COUNT(*) FROM item"));
            assertEquals(name, 1, history((String) r[4]));
        }
    }

    // Only the shop's own buildings count, added to what is already owned.
    @Test
    public void shopGiftCountsOnlyItsOwnBuildings() {
        // Three 402 buildings plus one 604 already owned give 4. The 421 building at (5, 5)
        // belongs to another shop's row, so no 568 is given.
        building(402, 3);
        user().insertBuilding(master().getItem(421), 5, 5);
        user().insertItem(master().getItem(604));
        Activity a = open(DangoActivity.class);
        tapNext(a);
        assertEquals(4, user().getItemCount(604));
        assertFalse(user().isOwnedItem(568));
    }

    // The tenth token is traded for the reward right away.
    @Test
    public void tokenVisitorsTradeTenTokens() throws Exception {
        // Columns are: visitor class, token item id, and the reward item id it is traded for.
        Object[][] rows = {
            {TesshuActivity.class, 526, 236}, {DeishuActivity.class, 527, 237},
            {TokoActivity.class, 528, 239}, {HarrisActivity.class, 524, 195},
        };
        for (Object[] r : rows) {
            newInstall("佐藤");
            String name = ((Class<?>) r[0]).getSimpleName();
            int token = (Integer) r[1];
            // Nine tokens are owned beforehand, so the visitor's first tap brings the count to
            // ten.
            user().insertItem(master().getItem(token), 9);
            Activity a = open((Class<? extends Activity>) r[0]);
            tapNext(a);
            assertEquals(name, 10, user().getItemCount(token));
            // The second tap trades all ten tokens for one reward.
            tapNext(a);
            assertFalse(name, user().isOwnedItem(token));
            assertEquals(name, 1, user().getItemCount((Integer) r[2]));
            assertTrue(name, comments(a).contains("10個と交換で" + master().getItem((Integer) r[2]).get("item_name")));
            // Two kind "32" history rows are expected once both taps are done.
            assertEquals(name, 2, history("32"));
            tapNext(a);
            leftFor(a, VillageActivity.class);
        }
    }

    // Fewer than ten → no trade; more than ten → ten taken, the rest kept.
    @Test
    public void tokenTradeNeedsTenAndKeepsTheRest() {
        // On a fresh install the visit gives one token (524) and no trade happens.
        Activity a = open(HarrisActivity.class);
        tapNext(a);
        tapNext(a);
        leftFor(a, VillageActivity.class);
        assertEquals(1, user().getItemCount(524));
        assertFalse(user().isOwnedItem(195));

        // Adds 11 to the 1 already owned, making 12. The visit brings it to 13 and the trade
        // removes 10, leaving 3.
        user().insertItem(master().getItem(524), 11);
        a = open(HarrisActivity.class);
        tapNext(a);
        tapNext(a);
        assertEquals(3, user().getItemCount(524));
        assertEquals(1, user().getItemCount(195));
    }

    /** Satisfaction already in the village: n festival uses of 20 each. */
    private static void satisfaction(int n) {
        // With four uses the village sits just short of level 1 in the tests below, so a single
        // festival use crosses it.
        for (int i = 0; i < n; i++) {
            user().insertUsedItem(master().getItem(610));
        }
    }

    // The festival adds a satisfaction use per venue; crossing a level is announced and recorded.
    @Test
    public void festivalsRaiseSatisfaction() throws Exception {
        // Columns are: festival class, venue building id, an item that must be owned first (0 for
        // none), and the item id the festival records as used.
        Object[][] rows = {
            {NoActivity.class, 385, 535, 610}, {KabukiActivity.class, 413, 0, 611},
            {FireworksActivity.class, 419, 0, 612}, {SumoActivity.class, 417, 0, 613},
            {FestivalActivity.class, 386, 501, 614},
        };
        for (Object[] r : rows) {
            newInstall("佐藤");
            String name = ((Class<?>) r[0]).getSimpleName();
            building((Integer) r[1], 1);
            // Zero marks a festival that needs no owned item.
            if ((Integer) r[2] != 0) {
                user().insertItem(master().getItem((Integer) r[2]));
            }
            satisfaction(4);
            // The count is read before opening rather than assumed 0, because NoActivity records
            // 610, the same id seeded by satisfaction(4); its baseline is 4 and it expects 5.
            int used = count("SELECT COUNT(*) FROM used_item WHERE item_id=?", "" + r[3]);
            Activity a = open((Class<? extends Activity>) r[0]);
            assertEquals(name, used + 1, count("SELECT COUNT(*) FROM used_item WHERE item_id=?", "" + r[3]));
            tapNext(a);
            assertTrue(name, comments(a).endsWith("村人の満足度が上がりました"));
            assertEquals(name, 1, history("15"));
            // message() reads the latest dialog; crossing into level 1 also stores it in prefs and
            // writes history kind "20".
            assertEquals(name, "村人の満足度レベルが1に上がりました！", message());
            assertEquals(name, 1, prefs().getInt("satisfactionLevel", 0));
            assertEquals(name, 1, history("20"));
            tapNext(a);
            leftFor(a, VillageActivity.class);
        }
    }

    // A new level that is a multiple of 3 and above the best so far also gives an item.
    @Test
    public void satisfactionLevelRules() throws Exception {
        building(417, 1);
        // Fourteen earlier uses plus one sumo use reach level 3.
        satisfaction(14);
        // A stored best of 2 makes level 3 a new best. Because 3 is a multiple of 3, an item with
        // id 569 to 603 is also given.
        prefs().edit().putInt("satisfactionLevel", 2).commit();
        tapNext(open(SumoActivity.class));
        assertEquals(3, prefs().getInt("satisfactionLevel", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM item WHERE item_id BETWEEN 569 AND 603"));
        assertTrue(dialogText(R.id.messageTextView).startsWith("村人の満足度レベルが3に上がり、"));

        newInstall("佐藤");
        building(417, 1);
        satisfaction(14);
        // A stored level of 3 means reaching 3 is not above the best, so only the plain message
        // appears and no item is given.
        prefs().edit().putInt("satisfactionLevel", 3).commit();
        tapNext(open(SumoActivity.class));
        assertEquals("村人の満足度レベルが3に上がりました！", message());
        assertEquals(0, count("SELECT COUNT(*) FROM item"));

        newInstall("佐藤");
        building(417, 1);
        // With no seeded uses, one sumo use crosses no level, so no kind "20" history is written.
        tapNext(open(SumoActivity.class));
        assertEquals(0, history("20"));
    }

    // On an event screen: Twitter / Facebook open the browser, LINE only when installed.
    @Test
    public void shareButtons() {
        // One tap brings ShipActivity to its share table.
        Activity a = open(ShipActivity.class);
        tapNext(a);
        click(a, R.id.twitterButton);
        Intent tw = started(a);
        assertEquals(Intent.ACTION_VIEW, tw.getAction());
        assertTrue(tw.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        // The tweet text is URL-encoded in the intent data, so it is decoded before searching for
        // the event message.
        assertTrue(URLDecoder.decode(tw.getDataString()).contains("黒船が来てピストルをもらいました！"));
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, tw.getFlags());
        click(a, R.id.facebookButton);
        assertTrue(started(a).getDataString().startsWith("https://www.facebook.com/dialog/feed?"));
        click(a, R.id.lineButton);
        assertEquals("LINEがインストールされていません", message());
        // Without the LINE package the screen shows a message and starts nothing.
        assertEquals(null, started(a));
        install("jp.naver.line.android");
        click(a, R.id.lineButton);
        assertTrue(started(a).getDataString().startsWith("line://msg/text/"));
    }
}
