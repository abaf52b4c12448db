/*
 * Checks the village hub's own jobs from a registered village: the status shown on entry,
 * household growth, the review prompt, the daily bonus, immigrants, revolts, buying, moving and
 * demolishing buildings, satisfaction levels, famous visitors, the rank badge, server presents and
 * the buttons that lead to other screens. Each test drives VillageActivity through its touch
 * handler, buttons and dialogs. It then reads back dialog text, the 稲 balance through IneCrypt,
 * SharedPreferences and row counts from the user database. tap turns a grid cell into the pixel
 * the village maps back to it, and withBuilding, place and put carry a building from the purchase
 * intent to the put button. Each test starts from a balance of 500 稲.
 */
package net.obdefen.myojiBakumatsu;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the village hub from a registered village. */
@RunWith(RobolectricTestRunner.class)
public class VillageJobsTest {

    @Rule
    public final TestRule support = rule();

    @Before
    public void setUp() throws Exception {
        registered();
    }

    /** Taps the map cell (x, y) where the village's own hit test places it. */
    private static void tap(VillageActivity a, int x, int y) {
        // Cells lie on an isometric grid in dp: cell (x, y) sits at (32m + 32x - 32y, 48 + 16x +
        // 16y), and density scales that to pixels. With mapSize 5, cell (0,0) is at (160, 48) dp
        // and cell (4,4) at (160, 176) dp. At density 2 these become (320, 96) and (320, 352)
        // pixels.
        float d = a.getResources().getDisplayMetrics().density;
        int m = a.mapSize;
        // A lone ACTION_UP is the event the village treats as a tap in these tests.
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                (32 * m + 32 * x - 32 * y) * d, (48 + 16 * x + 16 * y) * d, 0);
        a.villageView.dispatchTouchEvent(ev);
        idle();
    }

    /**
     * The item map is copied into a HashMap so it travels as a Serializable extra. A village
     * opened with purchaseBuilding starts in placement mode, which shows its put button.
     */
    private static Intent withBuilding(Map building) {
        return new Intent(app(), VillageActivity.class).putExtra("purchaseBuilding", new HashMap<Object, Object>(building));
    }

    /**
     * Counts the buildings of one item on exactly one cell. The numbers go in as string selection
     * arguments.
     */
    private static int buildings(int itemId, int x, int y) {
        return count("SELECT COUNT(*) FROM building WHERE item_id=? AND position_x=? AND position_y=?", "" + itemId, "" + x, "" + y);
    }

    // Status, starter house, the map grown with the population (5 -> 11 at 500 people)
    @Test
    public void enteringShowsTheVillageStatus() {
        // These 498 plus the player's two-person family make 500 people, the point at which the
        // map grows to 11. Items 529 and 530 are the carpenter and the hammer, whose buttons are
        // checked below.
        user().insertResident("鈴木", 498, "4", "1", "0");
        user().insertItem(master().getItem(529));
        user().insertItem(master().getItem(530));
        prefs().edit().putInt("officeRank", 3).putBoolean("seller", true).commit();
        VillageActivity a = openVillage();
        // 500 is the starting 稲 balance, shown above a line break.
        assertEquals("500\n稲", text(a, R.id.ineTextView));
        assertTrue(shown(a, R.id.officeRankImageView));
        // The badge text shows the rank name with its spaces turned into line breaks.
        assertEquals(master().getByRankInfo(3).get("name").toString().replace(" ", "\n"), text(a, R.id.officeRankTextView));
        for (int id : new int[] {R.id.sellerImageButton, R.id.carpenterImageButton, R.id.breakImageButton, R.id.tabCountryButton}) {
            assertTrue(a.getResources().getResourceEntryName(id), shown(a, id));
        }
        // A new village holds only its starter house, at cell (2,2).
        assertEquals(1, count("SELECT COUNT(*) FROM building"));
        assertEquals(1, buildings(300, 2, 2));
        assertEquals(11, a.mapSize);
        assertEquals(11, prefs().getInt("mapSize", 0));
    }

    // With only the player's family (2 people) the new member is a child
    @Test
    public void aHouseholdGrowsAfterFiveDays() {
        // A boot time of 1 is more than five days back. Opening the village therefore adds a child
        // (comming_kind '3'), a history row of kind 17 and a new lastBootTime.
        prefs().edit().putLong("lastBootTime", 1).commit();
        openVillage();
        assertEquals(MYOJI + "家が一人増えました!", message());
        assertEquals(1, count("SELECT COUNT(*) FROM resident WHERE myoji=? AND comming_kind='3'", MYOJI));
        assertEquals(1, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='17'"));
        assertTrue(prefs().getLong("lastBootTime", 0) > 1);
    }

    @Test
    public void theReviewRequestOpensTheStoreAndCloses() {
        // An evalDialogTime of 1 makes the review request due on the first update(). Closing the
        // request must leave no event running and must move the time forward.
        prefs().edit().putLong("evalDialogTime", 1).commit();
        VillageActivity a = openVillage();
        a.update();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.reviewButton).performClick();
        assertEquals("market://details?id=net.obdefen.myojiBakumatsu", started(a).getDataString());
        d.findViewById(R.id.reviewCloseButton).performClick();
        assertFalse(d.isShowing() || a.isEvent);
        assertTrue(prefs().getLong("evalDialogTime", 0) > 1);
    }

    // What follows the bonus depends on the date (visitor / fine weather / nothing)
    @Test
    public void theDailyLoginBonusIsPaidOnceADay() {
        user().insertResident("鈴木", 4, "4", "1", "0");
        prefs().edit().putInt("loginBonusDate", 20000101).commit();
        VillageActivity a = openVillage();
        a.update();
        // Days 1 and 15 pay the special 3000 instead of 500. On the 15th the balance becomes 500 +
        // 3000 = 3500, and the history row records 3000 with kind '2'.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String title = day == 1 || day == 15 ? "スペシャルログイン特典" : "ログイン特典";
        int bonus = day == 1 || day == 15 ? 3000 : 500;
        assertEquals("本日の" + title + bonus + "稲をプレゼントいたしました！", message());
        assertEquals(500 + bonus, IneCrypt.getInePoints(app()));
        assertEquals((500 + bonus) + "\n稲", text(a, R.id.ineTextView));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='2' AND ine=?", "" + bonus));
        // loginBonusDate now holds today(), and the second update() below must not pay again.
        assertEquals(today(), prefs().getInt("loginBonusDate", 0));
        press(BUTTON_NEGATIVE);
        // today() % 3 picks the follow-up: 0 brings a villager visit, 1 a day of fine weather
        // recorded as used item 42, and 2 nothing.
        if (today() % 3 == 0) {
            assertEquals("村人が訪ねてきました", message(press(BUTTON_NEGATIVE)));
            started(a, VillagerActivity.class);
        } else if (today() % 3 == 1) {
            assertEquals("晴天により、稲の生育速度が1日間あがります", message(press(BUTTON_NEGATIVE)));
            assertEquals(1, count("SELECT COUNT(*) FROM used_item WHERE item_id=42"));
        }
        // With isEvent cleared, a second update() on the same day must leave the balance
        // unchanged.
        a.isEvent = false;
        a.update();
        assertEquals(500 + bonus, IneCrypt.getInePoints(app()));
    }

    @Test
    public void anImmigrantJoinsWhenThereIsRoomOrGoesHome() {
        // visitTime 1 makes an immigrant due. Accepting while the starter house has room takes the
        // population from 2 to 3 and adds one resident of kind '4' and one history row of kind 16.
        prefs().edit().putLong("visitTime", 1).commit();
        VillageActivity a = openVillage(); // the starter house: room for 10
        a.update();
        String ask = message();
        assertTrue(ask, ask.startsWith("隣村から") && ask.endsWith("家1人がやってきました。村に住みたいと言っています。どうしますか？"));
        press(BUTTON_POSITIVE);
        assertTrue(message().endsWith("家が村に加わりました!"));
        assertEquals(3, user().getPopulation());
        assertEquals(1, count("SELECT COUNT(*) FROM resident WHERE comming_kind='4'"));
        assertEquals(1, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='16'"));
        assertTrue(prefs().getLong("visitTime", 0) > 1);
        press(BUTTON_NEGATIVE);
        assertFalse(a.isEvent);
        // Setting the field directly makes a new visit due without reopening the village. Refusing
        // sends the family home and leaves the population at 3.
        a.visitTime = 1;
        a.update();
        press(BUTTON_NEGATIVE); // 断る
        assertTrue(message().endsWith("家はトボトボ帰っていきました"));
        assertEquals(3, user().getPopulation());
    }

    // Also the refusal when 稲 is short
    @Test
    public void anImmigrantWithoutAHouseMovesInOnceOneIsBuilt() {
        // These eight plus the player's two fill the starter house's ten places, so accepting
        // leads to the offer to build a house.
        user().insertResident("鈴木", 8, "4", "1", "0"); // 10 of 10
        prefs().edit().putLong("visitTime", 1).commit();
        VillageActivity a = openVillage();
        a.update();
        press(BUTTON_POSITIVE);
        String offer = message();
        assertEquals("家が足りないため、村人にできません。今すぐ家(2000稲)を建てますか？", offer);
        // At 500 稲 the 2000 house cannot be bought, and the negative button returns to the same
        // offer.
        press(BUTTON_POSITIVE); // 建てる with 500 稲
        assertEquals("稲が足りません", message());
        press(BUTTON_NEGATIVE);
        assertEquals(offer, message());
        // With 2500 the house is bought and placed at (0,0). 2500 - 2000 leaves 500, and the
        // immigrant makes 10 + 1 = 11 people.
        IneCrypt.setInePoints(app(), 2500);
        press(BUTTON_POSITIVE);
        assertTrue(shown(a, R.id.putButton));
        tap(a, 0, 0);
        put(a);
        assertEquals(1, buildings(300, 0, 0));
        assertEquals(500, IneCrypt.getInePoints(app()));
        assertEquals(11, user().getPopulation());
        assertTrue(message().endsWith("家が村に加わりました!"));
        assertEquals(1, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='16'"));
    }

    @Test
    public void aLargeFamilyRevolts() {
        user().insertResident("鈴木", 6, "4", "1", "0");
        // A family of six can revolt, and lastCommingUpTime 1 makes the revolt due.
        prefs().edit().putLong("lastCommingUpTime", 1).commit();
        VillageActivity a = openVillage();
        a.update();
        assertEquals("村で鈴木家が反乱を起こしました", message());
        press(BUTTON_NEGATIVE);
        Matcher m = Pattern.compile("反乱によって、(\\d+)稲、人口(\\d)人減りました").matcher(message());
        assertTrue(m.matches());
        int ine = Integer.parseInt(m.group(1));
        int people = Integer.parseInt(m.group(2));
        // The loss is random, within 10 to 99 稲 and 1 to 4 people, so the checks below use the
        // parsed values. A loss of 42 leaves 458 and a history row with ine -42 and current_ine
        // 458.
        assertTrue(ine >= 10 && ine <= 99 && people >= 1 && people <= 4);
        assertEquals(1, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='24'"));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='6' AND ine=? AND current_ine=?", "" + -ine, "" + (500 - ine)));
        press(BUTTON_NEGATIVE);
        assertEquals(500 - ine, IneCrypt.getInePoints(app()));
        assertEquals((500 - ine) + "\n稲", text(a, R.id.ineTextView));
        assertEquals(6 - people, user().getMyojiPopulation("鈴木"));
        // 155520000 ms is 1.8 days. The revolt clock is set that far back from the current time
        // rather than to the current time, checked within a minute.
        assertEquals(System.currentTimeMillis() - 155520000L, prefs().getLong("lastCommingUpTime", 0), 60000);
        assertFalse(a.isEvent);
    }

    // The 1000-稲 cap: a storehouse bought in the village lifts it
    @Test
    public void aBoughtStorehouseIsPlacedOnAFreePlot() {
        // Only a house stands, so the cap is under 1000. The storehouse costs 3000, shown by the
        // history row of kind '1' with ine -3000 and current_ine 2000, and placing it lifts the
        // cap to 1000 or more.
        IneCrypt.setInePoints(app(), 5000);
        user().insertBuilding(master().getItem(300), 2, 2);
        assertTrue(user().getMaxIne() < 1000);
        Map storehouse = null;
        for (Object item : master().getVillageItem()) { // as ItemVillage sends it
            if (((Map) item).get("item_id").equals(301)) storehouse = (Map) item;
        }
        VillageActivity a = openVillage(withBuilding(storehouse));
        assertTrue(shown(a, R.id.putButton));
        tap(a, 3, 1);
        put(a);
        assertEquals(1, buildings(301, 3, 1));
        assertEquals(2000, IneCrypt.getInePoints(app()));
        assertEquals("2000\n稲", text(a, R.id.ineTextView));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='1' AND ine=-3000 AND current_ine=2000"));
        // A successful put ends placement mode: the put button is hidden and no purchase is left
        // pending.
        assertFalse(shown(a, R.id.putButton));
        assertNull(a.purchaseBuilding);
        assertTrue(user().getMaxIne() >= 1000);
    }

    // placement on the grid: a tap chooses the cell under it, never a taken one; a taken site is refused
    @Test
    public void aTapChoosesTheFreeCellUnderIt() {
        user().insertBuilding(master().getItem(300), 2, 2);
        VillageActivity a = openVillage(withBuilding(master().getItem(301)));
        // Every free cell of the 5x5 map is tapped and must become the chosen site. The house's
        // cell (2,2) is skipped.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                if (x == 2 && y == 2) continue;
                tap(a, x, y);
                assertEquals(x + "," + y, a.purchaseBuilding.get("buildingX") + "," + a.purchaseBuilding.get("buildingY"));
            }
        }
        // Tapping the taken cell leaves the choice at (4,4), the last cell tapped in the loop.
        tap(a, 2, 2);
        assertEquals("4,4", a.purchaseBuilding.get("buildingX") + "," + a.purchaseBuilding.get("buildingY"));
        // Writing the taken cell into the purchase goes around the tap, so put's own check must
        // refuse it, building and charging nothing.
        a.purchaseBuilding.put("buildingX", 2);
        a.purchaseBuilding.put("buildingY", 2);
        put(a);
        assertEquals("この場所には建てられません。別な場所を選んでください。", message());
        assertEquals(1, count("SELECT COUNT(*) FROM building"));
        assertEquals(500, IneCrypt.getInePoints(app()));
    }

    // Satisfaction levels (能舞台 is one of the buildings that satisfy the villagers)
    @Test
    public void satisfactionLevelsRiseByHundredsAndEveryThirdBringsAGift() {
        // Each placed item 385 adds one point on top of the gifts, and every hundred points is a
        // level. Here 98 + 1 = 99 stays at level 0, and the next one reaches 100 and level 1.
        Map shrine = master().getItem(385);
        user().insertBuilding(master().getItem(300), 2, 2);
        gifts(98);
        place(shrine, 0, 0); // 99: level 0
        assertNull(alert());
        place(shrine, 1, 0); // 100
        assertEquals("村人の満足度レベルが1に上がりました！", message());
        assertEquals(1, prefs().getInt("satisfactionLevel", 0));
        // 100 + 199 + 1 = 300 jumps to level 3, a multiple of three, which brings one memorial
        // from items 333 to 342.
        gifts(199);
        place(shrine, 3, 0); // 300: a memorial 333..342
        assertTrue(dialogText(R.id.messageTextView).startsWith("村人の満足度レベルが3に上がり、記念碑"));
        assertEquals(1, count("SELECT COUNT(*) FROM item WHERE item_id BETWEEN 333 AND 342"));
        assertEquals(3, prefs().getInt("satisfactionLevel", 0));
        // Level 6 is marked as already reached, so the jump to 600 (300 + 299 + 1) shows the plain
        // level-up message with no memorial. The three level-ups leave three history rows of kind
        // 20.
        prefs().edit().putInt("satisfactionLevel", 6).commit();
        gifts(299);
        place(shrine, 4, 0); // 600, level 6 already reached once: no gift
        assertEquals("村人の満足度レベルが6に上がりました！", message());
        assertEquals(1, count("SELECT COUNT(*) FROM item WHERE item_id BETWEEN 333 AND 342"));
        assertEquals(3, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='20'"));
    }

    /**
     * Records item 566 as used with item_effect_percent set to the given points, which these tests
     * count as satisfaction points.
     */
    private static void gifts(int points) {
        Map gift = master().getItem(566);
        gift.put("item_effect_percent", points);
        user().insertUsedItem(gift);
    }

    /**
     * Opens a fresh village for each placement, so each level change is checked on its own opening
     * and put.
     */
    private static void place(Map building, int x, int y) {
        VillageActivity a = openVillage(withBuilding(building));
        tap(a, x, y);
        put(a);
    }

    /**
     * Presses put, then idles so the caller can check the result.
     */
    private static void put(VillageActivity a) {
        a.findViewById(R.id.putButton).performClick();
        idle();
    }

    // With ComeFamous's extras
    @Test
    public void aFamousVisitorMovesInOnceTheHouseIsBuilt() {
        // The house costs 2000, so the balance must end at 0. The resident extras make 高杉 join
        // with one member as kind '4'. The arrival is logged as kind 18 instead of the usual kind
        // 16, and comeFamousId is saved.
        IneCrypt.setInePoints(app(), 2000); // what ComeFamous's 「家を建てる(2000稲)」 asked for
        user().insertBuilding(master().getItem(300), 2, 2);
        VillageActivity a = openVillage(withBuilding(master().getItem(300)).putExtra("insertResidentMyoji", "高杉")
                .putExtra("insertResidentNum", 1).putExtra("insertResidentKind", "1").putExtra("comeFamousId", 1));
        tap(a, 0, 0);
        put(a);
        assertEquals("高杉家が村に加わりました!", message());
        assertEquals(1, count("SELECT SUM(population) FROM resident WHERE myoji='高杉' AND comming_kind='4'"));
        assertEquals(0, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='16'"));
        assertEquals(1, count("SELECT COUNT(*) FROM villageHistory WHERE history_kind='18' AND message='高杉晋作が村に加わりました!'"));
        assertEquals(1, prefs().getInt("comeFamousId", 0));
        assertEquals(0, IneCrypt.getInePoints(app()));
    }

    @Test
    public void theCarpenterMovesABuildingToAFreeCell() {
        // 529 is the carpenter item, and moving a building must not use it up.
        user().insertItem(master().getItem(529));
        user().insertBuilding(master().getItem(300), 2, 2);
        user().insertBuilding(master().getItem(301), 0, 0);
        VillageActivity a = openVillage();
        a.findViewById(R.id.carpenterImageButton).performClick();
        // Tapping the house picks it up. Moving it onto the storehouse cell (0,0) is refused
        // before the move to (4,1).
        tap(a, 2, 2);
        assertTrue(shown(a, R.id.putButton) && shown(a, R.id.backButton));
        tap(a, 0, 0);
        put(a);
        assertEquals("この場所には移動できません。別な場所を選んでください。", message());
        tap(a, 4, 1);
        put(a);
        assertEquals(1, buildings(300, 4, 1));
        assertEquals(0, buildings(300, 2, 2));
        assertEquals(1, buildings(301, 0, 0));
        assertTrue(user().isOwnedItem(529));
        assertFalse(a.moving || shown(a, R.id.putButton));
    }

    @Test
    public void theHammerDemolishesABuildingAfterAsking() {
        // Tapping the storehouse asks by its name. The negative button keeps it, the positive one
        // removes it, and hammer item 530 stays owned.
        user().insertItem(master().getItem(530));
        user().insertBuilding(master().getItem(301), 3, 1);
        VillageActivity a = openVillage();
        a.findViewById(R.id.breakImageButton).performClick();
        tap(a, 3, 1);
        assertEquals("米蔵を壊しますか？", message());
        press(BUTTON_NEGATIVE);
        assertEquals(1, buildings(301, 3, 1));
        tap(a, 3, 1);
        press(BUTTON_POSITIVE);
        assertEquals(0, count("SELECT COUNT(*) FROM building"));
        assertFalse(a.breaking || shown(a, R.id.putTextView));
        assertTrue(user().isOwnedItem(530));
    }

    // From ItemOwn's carpenter / hammer items
    @Test
    public void itemOwnOpensTheVillageToMoveOrDemolish() {
        user().insertItem(master().getItem(529));
        user().insertItem(master().getItem(530));
        user().insertBuilding(master().getItem(300), 2, 2);
        // Row 0 of ItemOwn's list must open move mode and row 1 demolish mode, each shown by its
        // instruction text.
        VillageActivity a = openVillage(fromItemOwn(0));
        assertEquals("移動したい建物をタップして！", text(a, R.id.putTextView));
        tap(a, 2, 2);
        tap(a, 1, 3);
        put(a);
        assertEquals(1, buildings(300, 1, 3));
        a = openVillage(fromItemOwn(1));
        assertEquals("※壊したい建物をタップして！", text(a, R.id.putTextView));
        tap(a, 1, 3);
        press(BUTTON_POSITIVE);
        assertEquals(0, count("SELECT COUNT(*) FROM building"));
    }

    /**
     * Starts ItemOwnActivity, clicks the given list row and returns the intent it started, for
     * opening the village with.
     */
    private static Intent fromItemOwn(int row) {
        ItemOwnActivity own = start(ItemOwnActivity.class, null);
        list(own).performItemClick(null, row, row);
        return started(own);
    }

    @Test
    public void theRankBadgeListsTheRanksReceivedAndAllRanks() {
        // Rank 5 with one history row: choice 0 lists the one received rank with its date, and
        // choice 1 lists every rank.
        prefs().edit().putInt("officeRank", 5).commit();
        user().insertOfficeRankHistory(master().getByRank(5), 5);
        VillageActivity a = openVillage();
        for (int which = 0; which < 2; which++) {
            a.findViewById(R.id.officeRankImageView).performClick();
            idle();
            choose(which);
            Dialog d = ShadowDialog.getLatestDialog();
            ListView list = (ListView) d.findViewById(R.id.listView);
            assertEquals(which == 0 ? 1 : master().getAllOfficeRank().size(), list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            if (which == 0) {
                assertEquals(master().getByRank(5), text(row, R.id.nameTextView));
                assertTrue(text(row, R.id.descriptionTextView).startsWith("取得日:"));
            }
            // Closing either list, or cancelling the chooser below, must leave no event running
            // and mTimer in place.
            d.findViewById(R.id.okButton).performClick();
            assertFalse(a.isEvent);
            assertNotNull(a.mTimer);
        }
        a.findViewById(R.id.officeRankImageView).performClick();
        idle();
        alert().cancel();
        idle();
        assertFalse(a.isEvent);
        assertNotNull(a.mTimer);
    }

    @Test
    public void aPresentFromTheServerIsClaimedOnce() throws Exception {
        // Registers the uuid with the test server first so the server can hold a present for this
        // village. The claim arrives asynchronously, so the test waits for its alert.
        String uuid = prefs().getString("uuid", "");
        web("userRegist.htm", "uuid", uuid, "myoji", "a", "nickname", "a", "spouseName", "a"); // the server knows the village
        server().addPresent(uuid, "運営より", 1000);
        VillageActivity a = openVillage();
        waitUntil(() -> alert() != null);
        assertEquals("運営よりで1000稲を獲得しました!", message());
        // 500 + 1000 = 1500, recorded once with ine_use_kind '13'.
        assertEquals(1500, IneCrypt.getInePoints(app()));
        assertEquals("1500\n稲", text(a, R.id.ineTextView));
        press(BUTTON_NEGATIVE);
        assertFalse(a.isEvent);
        AlertDialog claimed = alert();
        // Reopening finds nothing to claim: the latest alert stays the same and the balance stays
        // at 1500.
        openVillage(); // nothing left to claim
        assertEquals(claimed, alert());
        assertEquals(1500, IneCrypt.getInePoints(app()));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='13'"));
    }

    // The buttons and menus that leave the village
    @Test
    public void theButtonsAndMenusOpenTheirScreens() {
        prefs().edit().putInt("officeRank", 5).putBoolean("seller", true).commit();
        // Ten countries, ids 2 to 11. With rank 5, the country tab must start AroundActivity on
        // area 2.
        for (int id = 2; id <= 11; id++) {
            user().insertCountry(id, "国" + id, "2", 1);
        }
        VillageActivity a = openVillage();
        // Each row holds a button, the chooser index to pick (-1 for none) and the screen that
        // must start.
        Object[][] rows = {
            {R.id.harvestButton, -1, HarvestActivity.class},
            {R.id.tabCountryButton, -1, AroundActivity.class},
            {R.id.residentButton, 0, ResidentListActivity.class},
            {R.id.residentButton, 1, FamousResidentListActivity.class},
            {R.id.sellerImageButton, 0, ItemVillageActivity.class},
            {R.id.sellerImageButton, 1, SpecialSellerActivity.class},
            {R.id.menuMainImageButton, 0, ItemOwnActivity.class},
            {R.id.menuMainImageButton, 1, ItemVillageActivity.class},
            {R.id.menuMainImageButton, 2, SpecialSellerActivity.class},
            {R.id.menuMainImageButton, 3, ItemChangeActivity.class},
            {R.id.menuMainImageButton, 4, IneHistoryActivity.class},
            {R.id.menuVillageImageButton, -1, VillageDetailActivity.class},
            {R.id.menuRankingImageButton, -1, RankingListActivity.class},
            {R.id.menuChargeImageButton, -1, ChargeActivity.class},
            {R.id.menuHowToUseImageButton, -1, HowToUseActivity.class},
            {R.id.menuBbsImageButton, -1, ThreadViewActivity.class},
        };
        for (Object[] row : rows) {
            a.findViewById((Integer) row[0]).performClick();
            idle();
            if ((Integer) row[1] >= 0) {
                choose((Integer) row[1]);
            }
            Intent next = started(a);
            assertEquals(((Class<?>) row[2]).getName(), next.getComponent().getClassName());
            if (row[2] == AroundActivity.class) {
                assertEquals(2, next.getIntExtra("area", 0)); // rank 5 and 10 countries of area 1 taken
            }
            // Every route must finish the village.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void theVillageDetailScreenListsTheVillageRecords() {
        // A new village's record screen holds a single row, its founding.
        VillageDetailActivity d = start(VillageDetailActivity.class, null);
        assertEquals(MYOJI + "村の記録", text(d, R.id.titleTextView));
        ListView list = (ListView) d.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(MYOJI + "村が作られました", text(row, R.id.nameTextView));
    }
}
