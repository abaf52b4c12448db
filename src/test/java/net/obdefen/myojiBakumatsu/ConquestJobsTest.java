/*
 * Robolectric tests for the conquest feature: picking countries on the region map, paying ine to
 * attack or send an alliance envoy, running the conquest battle, completing regions and playing
 * the ending stories. The helpers seed owned countries into the user database from master data and
 * tap the map at points worked out from master coordinates. They also drive a battle turn by turn
 * in place of its timer. Each test starts from the install made in fresh(), sets up ine,
 * preferences or countries, and then checks the outcome through database counts, preferences and
 * the intent each screen leaves with.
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
import android.view.MotionEvent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Conquest: the countries map, attack and alliance, the conquest battle, regions and the endings. */
@RunWith(RobolectricTestRunner.class)
public class ConquestJobsTest {

    @Rule
    public final TestRule support = rule();

    @Before
    public void fresh() throws Exception {
        // Runs before every test, so counts such as zero country rows or a single history entry
        // are measured from this install's state alone.
        newInstall("山田");
    }

    /**
     * The area travels as the "area" int extra; tests read the same extra back from intents
     * leaving other screens to see which map they return to.
     */
    static AroundActivity around(int area) {
        return start(AroundActivity.class, new Intent(app(), AroundActivity.class).putExtra("area", area));
    }

    /**
     * Copies each country's name and area from the master table into the user's country table
     * under the given kind. The tests use "2" for a conquered country and "3" for an allied one,
     * matching what a won battle and a made alliance write.
     */
    static void hold(String kind, int... ids) {
        for (int id : ids) {
            Map c = master().getCountry(id);
            // The area is cast to Integer, so the master value must be an Integer.
            user().insertCountry(id, c.get("country_name").toString(), kind, (Integer) c.get("area"));
        }
    }

    static String kind(int countryId) {
        // Returns the kind stored when the country was held, as the conquest and alliance tests
        // check it.
        return (String) user().getCountry(countryId).get("kind");
    }

    /** Taps the middle of a country's shape on the map. */
    static void tap(AroundActivity a, int countryId) {
        tap(a, countryId, 0.5f);
    }

    /** Taps at the height of the country's middle, the given share of its width from the left. */
    static void tap(AroundActivity a, int countryId, float across) {
        Map c = master().getCountry(countryId);
        float d = a.getResources().getDisplayMetrics().density;
        // Interpolates linearly between the top-left and top-right x, then scales from dp to
        // pixels. Example: top_left_x 100, top_right_x 200, across 0.1 and density 2 give (100 +
        // 100·0.1)·2 = 220 px.
        float x = ((Integer) c.get("top_left_x") + ((Integer) c.get("top_right_x") - (Integer) c.get("top_left_x")) * across) * d;
        // Takes the midpoint of the left edge's top and bottom y, so the tap lands at the height
        // of the shape's middle.
        float y = ((Integer) c.get("top_left_y") + (Integer) c.get("bottom_left_y")) / 2f * d;
        // Only an ACTION_UP event is dispatched, and it is enough for the map to select the
        // country under that point.
        a.worldView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    /** Player's damage certain to end the enemy gauge at once: 弓 (攻撃80) x 10000 equipped. */
    static void strong() {
        // Adds item 107 in quantity 10000, and fitItem equips it with "1".
        user().insertItem(master().getItem(107), 10000);
        user().fitItem(107, "1");
    }

    /** Runs the conquest battle the way AroundActivity starts it; the timer only schedules battle(), so turns are run here. */
    static AroundBattleActivity fight(int countryId) {
        Intent i = new Intent(app(), AroundBattleActivity.class)
                .putExtra("countryMap", new HashMap(master().getCountry(countryId)));
        AroundBattleActivity a = start(AroundBattleActivity.class, i);
        a.findViewById(R.id.startButton).performClick();
        // Cancels the real timer right after start so that only the loop below runs turns. idle()
        // then flushes anything already posted.
        a.mTimer.cancel();
        idle();
        // Runs at most 100 turns and stops once the activity clears mTimer, which the assertion
        // below takes as the battle's end; a longer battle fails the test.
        for (int turn = 0; turn < 100 && a.mTimer != null; turn++) {
            a.battle();
            idle();
        }
        assertTrue("battle ended", a.mTimer == null);
        return a;
    }

    /** Wins against the country and presses the win panel's OK. */
    static AroundBattleActivity conquer(int countryId) {
        // Equips the strong weapon before the battle starts so the fight is won.
        strong();
        AroundBattleActivity a = fight(countryId);
        // The win panel's OK is found by its text inside frameLayout; pressing it leaves for the
        // next screen.
        viewWithText(a.findViewById(R.id.frameLayout), "OK").performClick();
        idle();
        return a;
    }

    @Test
    public void openMapShowsTheAreaAndItsConquests() {
        // With one country of area 2 held, the title counts 1 conquest and the map lists that
        // area's 8 countries.
        hold("2", 12);
        AroundActivity a = around(2);
        assertEquals("山田家 制圧数1", text(a, R.id.titleTextView));
        assertEquals(R.drawable.map2, shadowOf(a.findViewById(R.id.linearLayout).getBackground()).getCreatedFromResId());
        assertEquals(8, a.aroundCountryList.size());
    }

    @Test
    public void selectingACountryUnlocksOnlyNeighboursNotYetTaken() {
        // Holding 周防 (2) makes it a taken country: selecting it shows its name but keeps both
        // buttons disabled, while the untaken 石見 (4) enables both.
        hold("2", 2);
        AroundActivity a = around(1);
        tap(a, 4);
        assertEquals("石見", text(a, R.id.selectedCountryTextView));
        assertTrue(enabled(a, R.id.attackButton) && enabled(a, R.id.allianceButton));
        tap(a, 2);
        assertEquals("周防", text(a, R.id.selectedCountryTextView));
        assertFalse(enabled(a, R.id.attackButton) || enabled(a, R.id.allianceButton));
        // Taps a tenth of the width in from the left edge rather than the middle.
        tap(a, 5, 0.1f);
        assertEquals("出雲", text(a, R.id.selectedCountryTextView));
        // 朝鮮(8)では同盟できない
        hold("2", 53);
        // In area 8, the held country 53 lets 54 be attacked, but the alliance button stays off.
        AroundActivity korea = around(8);
        tap(korea, 54);
        assertTrue(enabled(korea, R.id.attackButton));
        assertFalse(enabled(korea, R.id.allianceButton));
    }

    @Test
    public void switchAreaOffersTheUnlockedRegions() {
        // Office rank 5, with area 1 finished (2–10 conquered, 11 allied), puts two regions in the
        // list. Choosing the second, 九州, reopens the map with area 2.
        prefs().edit().putInt("officeRank", 5).commit();
        hold("2", 2, 3, 4, 5, 6, 7, 8, 9, 10);
        hold("3", 11);
        AroundActivity a = around(1);
        a.findViewById(R.id.areaButton).performClick();
        idle();
        assertEquals(2, alert().getListView().getAdapter().getCount());
        assertEquals("九州", alert().getListView().getAdapter().getItem(1));
        choose(1);
        assertEquals(2, leftFor(a, AroundActivity.class).getIntExtra("area", 0));
    }

    @Test
    public void attackSpends8000IneAndStartsTheBattle() {
        // 10000 − 8000 leaves 2000. The spend is logged once as kind 9 with −8000, and aroundDate
        // is set to today's yyyyMMdd.
        IneCrypt.setInePoints(app(), 10000);
        AroundActivity a = around(1);
        tap(a, 4);
        a.findViewById(R.id.attackButton).performClick();
        idle();
        assertEquals("戦いには8,000稲必要です。よろしいですか？", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2000, IneCrypt.getInePoints(app()));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='9' AND item_name='制圧' AND ine=-8000"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs().getString("aroundDate", ""));
        Intent battle = leftFor(a, AroundBattleActivity.class);
        assertEquals(4, ((Map) battle.getSerializableExtra("countryMap")).get("country_id"));
        // The battle's title is read from the recreated activity after the intent is started.
        start(AroundBattleActivity.class, battle);
        assertEquals("石見に攻め込みました", text(recreate(), R.id.titleTextView));
    }

    @Test
    public void allianceSpends5000IneAndSendsTheEnvoy() {
        // A balance of exactly 5000 is enough, and it drops to 0.
        IneCrypt.setInePoints(app(), 5000);
        AroundActivity a = around(1);
        tap(a, 5);
        a.findViewById(R.id.allianceButton).performClick();
        idle();
        assertEquals("同盟の使者を送るには5,000稲必要です。よろしいですか？", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, IneCrypt.getInePoints(app()));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='10' AND item_name='同盟' AND ine=-5000"));
        Intent envoy = leftFor(a, AroundAllianceActivity.class);
        assertEquals("出雲", ((Map) envoy.getSerializableExtra("countryMap")).get("country_name"));
        start(AroundAllianceActivity.class, envoy);
        assertEquals("出雲に同盟の使者を送りました", text(recreate(), R.id.titleTextView));
    }

    @Test
    public void tooLittleIneToAttackOrAllyOffersTheChargeScreen() {
        // Each case holds one less than its price: 7999 for an attack and 4999 for an alliance.
        int[][] cases = {{R.id.attackButton, 7999}, {R.id.allianceButton, 4999}};
        for (int[] c : cases) {
            IneCrypt.setInePoints(app(), c[1]);
            AroundActivity a = around(1);
            tap(a, 4);
            a.findViewById(c[0]).performClick();
            idle();
            // The first press confirms the spend, which brings up the charge prompt; the balance
            // is unchanged, and the second press leaves for ChargeActivity.
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("稲が足りません。次回のために稲チャージしますか？", message());
            assertEquals(c[1], IneCrypt.getInePoints(app()));
            press(AlertDialog.BUTTON_POSITIVE);
            leftFor(a, ChargeActivity.class);
        }
        // Neither failed case writes any ine history row.
        assertEquals(0, count("SELECT COUNT(*) FROM ineUseHistory"));
    }

    @Test
    public void wonBattleTakesTheCountryAndPays20000Ine() {
        // A win pays 20000, so 2000 becomes 22000. The country is stored as kind "2", history 38
        // is logged, and the reward is recorded as ine kind 6.
        IneCrypt.setInePoints(app(), 2000);
        strong();
        AroundBattleActivity a = fight(4);
        assertEquals("石見に攻め込みました", text(a, R.id.titleTextView));
        assertEquals("敵の情報:藩主 田中", text(a, R.id.enemyTextView));
        assertEquals(22000, IneCrypt.getInePoints(app()));
        assertEquals("2", kind(4));
        assertEquals(1, history("38"));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='6' AND ine=20000"));
        viewWithText(a.findViewById(R.id.frameLayout), "OK").performClick();
        idle();
        assertEquals(1, leftFor(a, AroundActivity.class).getIntExtra("area", 0));
    }

    // A lost battle takes 10-14 people of a large family away
    @Test
    public void lostBattleCarriesPeopleOff() {
        // A remaining count of 16–20 out of 30 means 10–14 were taken. The message reports 30 −
        // left, and one resident row of comming_kind '7' records them.
        user().insertResident("山田", 2000000, "2", "0", "1"); // 村の力が敵の一撃を致命傷にする
        user().insertResident("田中", 30, "4", "0", "0");
        AroundBattleActivity a = fight(4);
        assertEquals("戦いに敗北・・・", shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        int left = user().getMyojiPopulation("田中");
        assertTrue(left >= 16 && left <= 20);
        assertEquals("田中家" + (30 - left) + "人が連れ去られました", message());
        assertEquals(1, count("SELECT COUNT(*) FROM resident WHERE myoji='田中' AND comming_kind='7'"));
        // The 2 above the 2,000,000 inserted come from the starting install; the village family is
        // never taken.
        assertEquals(2000002, user().getMyojiPopulation("山田"));
        // A loss writes no country row.
        assertEquals(0, count("SELECT COUNT(*) FROM country"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, leftFor(a, AroundActivity.class).getIntExtra("area", 0));
    }

    // The last small family is carried off whole
    @Test
    public void lostBattleTakesTheLastSmallFamilyWhole() {
        user().insertResident("山田", 2000000, "2", "0", "1");
        // A family of 5 is removed whole, so no 鈴木 row remains and only the 2,000,002 山田 people
        // are counted.
        user().insertResident("鈴木", 5, "4", "0", "0");
        fight(4);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("鈴木家5人が連れ去られました", message());
        assertEquals(0, count("SELECT COUNT(*) FROM resident WHERE myoji='鈴木'"));
        assertEquals(2000002, user().getPopulation());
    }

    // With no family to take, a lost battle goes back to the map
    @Test
    public void lostBattleWithNoFamilyToTakeReturnsToTheMap() {
        // With only the village family present, the lost battle leaves straight for the area 1
        // map.
        user().insertResident("山田", 2000000, "2", "0", "1");
        assertEquals(1, leftFor(fight(4), AroundActivity.class).getIntExtra("area", 0));
        // Nor is a famous family taken, when it is the only one
        user().insertResident("高杉", 30, "2", "0", "0");
        // With comeFamousId set, 高杉 is passed over even though it is the only other family, so all
        // 30 stay.
        prefs().edit().putInt("comeFamousId", 1).commit();
        assertEquals(1, leftFor(fight(4), AroundActivity.class).getIntExtra("area", 0));
        assertEquals(30, user().getMyojiPopulation("高杉"));
    }

    @Test
    public void treasureOfTaiwanAndTheGovernorship() {
        // Conquering 63 gives item 536, sets office rank 302, logs history 37, and its dialog's OK
        // returns to the area 9 map.
        AroundBattleActivity a = conquer(63);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("台湾の宝物を手に入れ、台湾総統に任命されました！", dialogText(R.id.titleTextView));
        assertTrue(user().isOwnedItem(536));
        assertEquals(302, prefs().getInt("officeRank", 0));
        assertEquals(1, history("37"));
        d.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(9, leftFor(a, AroundActivity.class).getIntExtra("area", 0));
    }

    // 九州 completed without a treasure goes by the charge screen back to the 九州 map
    @Test
    public void regionCompletedRaisesRankAndTheChargeScreenReturnsToTheArea() {
        // Area 2 is one short: 12–17 conquered and 18 allied. Winning 19 completes it, raising the
        // rank to 65 and logging it once.
        hold("2", 12, 13, 14, 15, 16, 17);
        hold("3", 18);
        AroundBattleActivity a = conquer(19);
        assertEquals("九州", shadowOf(alert()).getTitle().toString());
        assertEquals(65, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory WHERE office_rank=65"));
        assertTrue(message().contains(master().getByRank(65)));
        press(AlertDialog.BUTTON_NEGATIVE);
        // The region dialog leads to the charge screen, which carries area 2 and returns to that
        // map on back.
        Intent charge = leftFor(a, ChargeActivity.class);
        assertEquals(2, charge.getIntExtra("area", 0));
        ChargeActivity c = start(ChargeActivity.class, charge);
        c.findViewById(R.id.backButton).performClick();
        AroundActivity map = start(AroundActivity.class, leftFor(c, AroundActivity.class));
        assertEquals(R.drawable.map2, shadowOf(map.findViewById(R.id.linearLayout).getBackground()).getCreatedFromResId());
        // The count is 7: six held by conquest plus 19, with allied 18 not counted.
        assertEquals("山田家 制圧数7", text(map, R.id.titleTextView));
    }

    // The last regions lead on to the endings
    @Test
    public void lastRegionsLeadToTheEndings() {
        // Each row gives the countries already held, the country to conquer, the expected region
        // title and the screen that follows.
        Object[][] cases = {
            {new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10}, 11, "中国・四国", AroundActivity.class},
            {new int[] {46, 47, 48, 49, 50, 51, 52}, 53, "東北・蝦夷", UnityActivity.class},
            {new int[] {54, 55, 56, 57, 58, 59, 60, 61}, 62, "朝鮮", UnityKoreaActivity.class},
            {new int[] {63, 64, 65}, 66, "台湾・清", GameOverActivity.class},
        };
        for (Object[] c : cases) {
            // Held countries are not cleared between cases, so they accumulate within this test.
            hold("2", (int[]) c[0]);
            AroundBattleActivity a = conquer((Integer) c[1]);
            assertEquals(c[2], shadowOf(alert()).getTitle().toString());
            press(AlertDialog.BUTTON_NEGATIVE);
            leftFor(a, (Class<?>) c[3]);
        }
        // Each of the four completed regions logs history "13" once.
        assertEquals(4, history("13"));
    }

    /** Sends the envoy as AroundActivity does, to the country with this compatibility (the master data stays as built). */
    static AroundAllianceActivity envoy(int countryId, int compatibility) {
        // The copy gets the overridden compatibility, so the master row itself is left unchanged.
        HashMap country = new HashMap(master().getCountry(countryId));
        country.put("compatibility", compatibility);
        Intent i = new Intent(app(), AroundAllianceActivity.class).putExtra("countryMap", country);
        AroundAllianceActivity a = start(AroundAllianceActivity.class, i);
        // The first next press shows the country's answer.
        a.findViewById(R.id.nextButton).performClick();
        return a;
    }

    // The envoy's answer follows the country's compatibility; an alliance can complete a region too
    @Test
    public void allianceMadeOrRefusedByCompatibility() {
        AroundAllianceActivity no = envoy(5, 0); // 0/2 + 50·rand は 60 を超えない
        assertEquals("出雲:山田さまとは目指す方向が違うようです。申し訳ありませんがお帰りください。", comments(no));
        // After a refusal, the next press reports the failure; no country row is written, and the
        // press after that returns to the area 1 map.
        no.findViewById(R.id.nextButton).performClick();
        assertEquals("出雲との同盟に失敗しました", comments(no));
        assertEquals(0, count("SELECT COUNT(*) FROM country"));
        no.findViewById(R.id.nextButton).performClick();
        assertEquals(1, leftFor(no, AroundActivity.class).getIntExtra("area", 0));

        // With 46–52 held, an alliance with 53 completes 東北・蝦夷, stores 53 as kind "3", logs
        // history 39 and leads on to UnityActivity.
        hold("2", 46, 47, 48, 49, 50, 51, 52);
        AroundAllianceActivity yes = envoy(53, 200); // 100 + 50·rand > 60
        assertEquals("蝦夷:ともに手をたずさえ、この国を洗濯しましょう！", comments(yes));
        yes.findViewById(R.id.nextButton).performClick();
        assertEquals("蝦夷との同盟が成立しました！", comments(yes));
        assertEquals("3", kind(53));
        assertEquals(1, history("39"));
        assertEquals(View.VISIBLE, yes.findViewById(R.id.tableLayout).getVisibility());
        yes.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("東北・蝦夷", shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(yes, UnityActivity.class);
    }

    /** Presses the story's next button n times. */
    static void story(Activity a, int n) {
        // Each press moves the story on by one step.
        for (int k = 0; k < n; k++) {
            a.findViewById(R.id.nextButton).performClick();
        }
    }

    @Test
    public void unificationStoryNamesTheRankAndReturnsToTheVillage() {
        // Starting the screen alone sets rank 296, records it once and logs history 13. After four
        // steps the last line shows with tableLayout visible, and one more step returns to the
        // village.
        UnityActivity a = start(UnityActivity.class, new Intent(app(), UnityActivity.class));
        assertEquals(296, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory WHERE office_rank=296"));
        assertEquals(1, history("13"));
        story(a, 4);
        assertEquals("朝鮮出兵の勅命が出されました", comments(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        story(a, 1);
        leftFor(a, VillageActivity.class);
    }

    @Test
    public void koreaEndingNamesThePrimeMinister() {
        // Starting the Korea ending sets rank 301; after two steps the appointment line shows, and
        // one more step returns to the village.
        UnityKoreaActivity a = start(UnityKoreaActivity.class, new Intent(app(), UnityKoreaActivity.class));
        assertEquals(301, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory WHERE office_rank=301"));
        story(a, 2);
        assertEquals("内閣総理大臣・朝鮮総統に就任しました！", comments(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        story(a, 1);
        leftFor(a, VillageActivity.class);
    }

    // The game is over, and the village goes on
    @Test
    public void finalEndingThenTheGameGoesOnInTheVillage() {
        // Rank 302 is the rank the Taiwan treasure gives. Starting the final ending moves it to
        // 303 and records that rank's name once; after three steps the last line shows, and one
        // more step returns to the village.
        prefs().edit().putInt("officeRank", 302).commit();
        GameOverActivity a = start(GameOverActivity.class, new Intent(app(), GameOverActivity.class));
        assertEquals(303, prefs().getInt("officeRank", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM officeRankHistory WHERE office_rank_name='内閣総理大臣・清総統'"));
        story(a, 3);
        assertEquals("そなたを内閣総理大臣・清総統に任ずる。この国、そして世界のため力を尽くしてくれ。", comments(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        story(a, 1);
        leftFor(a, VillageActivity.class);
    }
}
