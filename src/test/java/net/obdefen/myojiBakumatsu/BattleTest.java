package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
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

/**
 * Village defence (BattleActivity) and the British attack (GBBattleActivity). Each turn's
 * damage is random; the tests make the outcome certain through the village's state (equipment
 * strength, population) and drive the turns that the screen's timer would post.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    @Rule
    public final TestRule support = rule();

    @Before
    public void setUp() throws Exception {
        newInstall("佐藤");
    }

    /** Equips n of an item (offense 139 / defense 208, 50 % each a piece). */
    private static void equip(int itemId, int n) {
        user().insertItem(master().getItem(itemId), n);
        user().fitItem(itemId, "1");
    }

    /** A crowd of the player's own family: raises enemy damage, and no family can be taken. */
    private static void crowd(int n) {
        user().insertResident("佐藤", n, "1", "0", "1");
    }

    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The text is the assertion message, so a failed match shows what was displayed.
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Presses start and plays the turns (the timer is only their clock) until one side falls; true if won. */
    private static boolean fight(Activity a) throws Exception {
        click(a, R.id.startButton);
        // mTimer is read by name; renaming the field in either activity breaks this helper.
        java.lang.reflect.Field timer = a.getClass().getDeclaredField("mTimer");
        ((java.util.Timer) timer.get(a)).cancel();
        // The loop ends only when mTimer becomes null as one side falls; 1000 turns is the cap for
        // a battle that never ends.
        for (int turn = 0; timer.get(a) != null; turn++) {
            assertTrue("battle does not end", turn < 1000);
            if (a instanceof BattleActivity) {
                ((BattleActivity) a).battle();
            } else {
                ((GBBattleActivity) a).battle();
            }
            // Runs what the turn posted to the main looper before the next check.
            idle();
        }
        // An OK button means a win; otherwise the loss alert must be showing, unless the activity
        // already finished.
        View ok = viewWithText(a.getWindow().getDecorView(), "OK");
        if (ok == null && !a.isFinishing()) {
            assertEquals("戦いに敗北・・・", shadowOf(alert()).getTitle().toString());
        }
        return ok != null;
    }

    private static BattleActivity battle() {
        return start(BattleActivity.class, null);
    }

    /** Strong enough that the enemy falls on the first hits while the village loses 1 a hit. */
    private static void strong() {
        equip(139, 200);
        equip(208, 4);
    }

    // Win, both outcomes of the OK (the enemy pays 稲, or a defeated family asks to join).
    @Test
    public void wonBattlePaysRiceOrRecruitsTheFamily() throws Exception {
        boolean paid = false, joined = false;
        // Both outcomes are random, so up to 80 fresh villages are fought until each has been seen
        // once.
        for (int round = 0; round < 80 && !(paid && joined); round++) {
            newInstall("佐藤");
            strong();
            // A known start, so the balance can be checked as 1000 + reward.
            IneCrypt.setInePoints(app(), 1000);
            BattleActivity a = battle();
            assertTrue(fight(a));
            assertEquals(1, history("10"));
            viewWithText(a.getWindow().getDecorView(), "OK").performClick();
            idle();
            String m = message();
            if (m.endsWith("稲を置いていきました")) {
                int reward = number(m, "(\\d+)稲を置いていきました");
                // Reward range is 50-499, and the history row holds the same amount.
                assertTrue(m, reward >= 50 && reward < 500);
                assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='6' AND item_name='敵に勝利' AND ine=?", "" + reward));
                press(AlertDialog.BUTTON_NEGATIVE);
                assertEquals(1000 + reward, IneCrypt.getInePoints(app()));
                paid = true;
            } else {
                assertTrue(m, m.endsWith("人が村に住みたいと言っています。どうしますか？"));
                int n = number(m, "家(\\d+)人が");
                // The enemy family is read before joining so that family's population change can
                // be compared.
                String family = a.enemyMyoji;
                int before = user().getMyojiPopulation(family);
                press(AlertDialog.BUTTON_POSITIVE);
                assertEquals(family + "家が村に加わりました!", message());
                assertEquals(before + n, user().getMyojiPopulation(family));
                assertEquals(1, history("18"));
                press(AlertDialog.BUTTON_NEGATIVE);
                joined = true;
            }
            leftFor(a, VillageActivity.class);
        }
        assertTrue("reward seen", paid);
        assertTrue("recruit seen", joined);
    }

    // Lose: the village loses 稲 (a crowd makes every enemy hit fatal; the player's family is never taken).
    @Test
    public void lostBattleCostsRice() throws Exception {
        crowd(1000000);
        IneCrypt.setInePoints(app(), 300);
        BattleActivity a = battle();
        // Wins are still possible, so battles are repeated until one is lost.
        while (fight(a)) {
            a = battle();
        }
        press(AlertDialog.BUTTON_NEGATIVE);
        int lost = number(message(), "(\\d+)稲を奪われました");
        assertEquals(300 - lost, IneCrypt.getInePoints(app()));
        // Losses are stored as negative ine in the history.
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='6' AND item_name='敵に敗北' AND ine=?", "" + -lost));
        // A loss adds no history of kind 10.
        assertEquals(0, history("10"));
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);
    }

    // Flee: a small village only loses 10-100 稲; the equipment list.
    @Test
    public void fleeingCostsRice() {
        equip(139, 3);
        IneCrypt.setInePoints(app(), 300);
        BattleActivity a = battle();
        click(a, R.id.villageTextView);
        // Three of one item show as a single list row.
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter().getCount());
        click(a, R.id.escapeButton);
        int lost = number(message(), "(\\d+)稲を奪われました");
        assertTrue(lost >= 10 && lost <= 100);
        assertEquals(300 - lost, IneCrypt.getInePoints(app()));
        assertEquals(1, count("SELECT COUNT(*) FROM ineUseHistory WHERE ine_use_kind='6' AND item_name='敵から逃げる' AND ine=?", "" + -lost));
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);
    }

    private static GBBattleActivity british() {
        return start(GBBattleActivity.class, null);
    }

    // Win: each victory brings the next sacred treasure; the third opens Taiwan/Qing.
    @Test
    public void britishDefeatedGiveSacredTreasures() throws Exception {
        // 100000 of each makes sure the British fall.
        equip(139, 100000);
        equip(208, 100000);
        GBBattleActivity a = british();
        assertTrue(fight(a));
        viewWithText(a.getWindow().getDecorView(), "OK").performClick();
        idle();
        Dialog got = ShadowDialog.getLatestDialog();
        assertEquals("八咫鏡を手に入れました！", dialogText(R.id.titleTextView));
        assertTrue(user().isOwnedItem(531));
        assertEquals(2, history("10"));
        got.findViewById(R.id.okButton).performClick();
        idle();
        leftFor(a, VillageActivity.class);

        // Item 532 is given directly so the next win brings 533.
        user().insertItem(master().getItem(532));
        a = british();
        assertTrue(fight(a));
        viewWithText(a.getWindow().getDecorView(), "OK").performClick();
        idle();
        assertTrue(user().isOwnedItem(533));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("台湾・清国へ行けるようになりました！", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, history("40"));
        leftFor(a, VillageActivity.class);
    }

    // Lose and flee: another family is taken away (the tier for 11-20 members: 5-7 of them).
    @Test
    public void britishTakeAFamilyOnDefeatOrFlight() throws Exception {
        crowd(1000000);
        // 15 members put 鈴木 in the 11-20 tier, so 5-7 are taken on a loss.
        user().insertResident("鈴木", 15, "4", "1", "0");
        GBBattleActivity a = british();
        while (fight(a)) {
            a = british();
        }
        press(AlertDialog.BUTTON_NEGATIVE);
        int taken = number(message(), "鈴木家(\\d+)人が連れ去られました");
        assertTrue(taken >= 5 && taken <= 7);
        assertEquals(15 - taken, user().getMyojiPopulation("鈴木"));
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);

        a = british();
        click(a, R.id.escapeButton);
        // Fleeing now takes all the remaining 鈴木 members, leaving that family empty.
        assertEquals("鈴木家" + (15 - taken) + "人が連れ去られました", message());
        assertFalse(user().getResident("鈴木").size() > 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);

        // No other family is left, so this flight just returns to the village.
        a = british();
        click(a, R.id.escapeButton);
        leftFor(a, VillageActivity.class);

        // A loss with no family left to take still returns to the village.
        a = british();
        while (fight(a)) {
            a = british();
        }
        leftFor(a, VillageActivity.class);
    }
}
