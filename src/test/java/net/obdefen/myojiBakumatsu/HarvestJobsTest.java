/*
 * Drives the two paddy screens, HarvestActivity and Harvest2Activity, reading their
 * package-visible state (the ine slot list, ineFace, lastCommingUpTime) and calling update()
 * directly. Preferences seed a paddy before it starts: an "ine" plus slot key makes a stalk stand
 * in that slot (the key ine3_2 is used for paddy 2), and lastCommingUpTime of 1 leaves the screen
 * far behind on growth. ticks runs update with 100 ms idles until a condition holds; touch sends a
 * press over a stalk and waits out its flight. Harvest results are read from the 稲 balance, the
 * harvest history and the preferences saved on pause or finish.
 */
package net.obdefen.myojiBakumatsu;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import net.obdefen.util.string.IneCrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The two paddies. */
@RunWith(RobolectricTestRunner.class)
public class HarvestJobsTest {

    @Rule
    public final TestRule support = rule();

    /**
     * One day in milliseconds, used to move items' item_from back in time.
     */
    static final long DAY = 86400000L;

    /** Runs the paddy's timer step (update(), which the 100 ms timer only schedules) until ok holds. */
    static void ticks(Runnable update, Callable<Boolean> ok) throws Exception {
        // At most 100 steps, each an update() followed by 100 ms of idle (about 10 s of clock);
        // the assertion after the loop makes a paddy that never reaches the condition fail.
        for (int i = 0; i < 100 && !ok.call(); i++) {
            update.run();
            idle(100);
        }
        assertTrue(ok.call());
    }

    /** Slot i's stalk once it stands, as update() raises it on return or on sprouting. */
    static Map standing(Runnable update, List<Map> ine, int i) throws Exception {
        // A slot counts as standing once update() has set its status to "appear".
        ticks(update, () -> "appear".equals(ine.get(i).get("status")));
        return ine.get(i);
    }

    /** Touches the paddy over the stalk through the screen's touch listener; the flight takes 500 ms. */
    static void touch(android.app.Activity a, Map stalk) {
        // The press lands one pixel right of and one pixel above the stalk's stored x and y;
        // MotionEvent.obtain takes down time 0, event time 0 and meta state 0.
        int x = (Integer) stalk.get("x") + 1, y = (Integer) stalk.get("y") - 1;
        a.findViewById(R.id.harvestFrameLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // 600 ms of idle covers the 500 ms flight, so the 稲 has been added by the time touch
        // returns.
        idle(600);
    }

    static int gain(Object face) {
        // Maps a stalk face to the points expected: ine1 gives 10, ine2 20, ine4 100 and ine0 1;
        // any other face, such as "damage", gives 0.
        return face.equals("ine1") ? 10 : face.equals("ine2") ? 20 : face.equals("ine4") ? 100 : face.equals("ine0") ? 1 : 0;
    }

    static long standingCount(List<Map> ine) {
        // Only slots whose "ine" value is Boolean.TRUE are counted; null or false are skipped.
        return ine.stream().filter(m -> Boolean.TRUE.equals(m.get("ine"))).count();
    }

    @Test
    public void harvestingAStalkByTouchAddsItsIne() throws Exception {
        prefs().edit().putBoolean("ine0", true).commit();
        // Taken before start, so the time saved on pause must be no earlier than this.
        long t0 = System.currentTimeMillis();
        HarvestActivity a = start(HarvestActivity.class, null);
        Map stalk = standing(a::update, a.ine, 0);
        Object face = stalk.get("face");
        touch(a, stalk);
        assertEquals(gain(face), ine());
        assertEquals(gain(face) + "\n稲", text(a, R.id.ineTextView));
        assertEquals(View.INVISIBLE, ((View) stalk.get("ineImageView")).getVisibility());
        // The harvest history groups by face, holding one row of this kind with count 1.
        Map count = (Map) user().getIneHistory().get(0);
        assertEquals(face, count.get("ine_kind"));
        assertEquals(1L, count.get("ine_count"));
        // Pausing the first started activity saves the paddy: the harvested slot's flag is cleared
        // and the growth time is written.
        STARTED.get(0).pause();
        assertFalse(prefs().getBoolean("ine0", true));
        assertTrue(prefs().getLong("lastCommingUpTime", 0) >= t0);
    }

    @Test
    public void withoutAStorehouseHarvestStopsAt1000() throws Exception {
        // Exactly 1000 is the cap that applies without building 301.
        IneCrypt.setInePoints(app(), 1000);
        prefs().edit().putBoolean("ine0", true).commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        assertEquals("村に米蔵がないと、1000稲以上貯めておくことができません。まずは米蔵を建ててみましょう。", message());
        Map stalk = standing(a::update, a.ine, 0);
        touch(a, stalk);
        // The touch adds nothing: the stalk goes back to "waiting" and no harvest history is
        // written.
        assertEquals(1000, ine());
        assertEquals("waiting", stalk.get("status"));
        assertTrue(user().getIneHistory().isEmpty());
        // finishAll closes the first screen before the second run with building 301.
        finishAll();

        // Once building 301 is placed, the same harvest goes past 1000.
        user().insertBuilding(master().getItem(301), 0, 0);
        prefs().edit().putBoolean("ine0", true).commit();
        a = start(HarvestActivity.class, null);
        stalk = standing(a::update, a.ine, 0);
        int gain = gain(stalk.get("face"));
        touch(a, stalk);
        assertEquals(1000 + gain, ine());
    }

    @Test
    public void riceGrowsOneStalkPerPeriodCatchingUpTimeAway() throws Exception {
        // A time of 1 leaves the paddy far behind, so update() grows stalks to catch up.
        prefs().edit().putLong("lastCommingUpTime", 1).commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        ticks(a::update, () -> standingCount(a.ine) > 0);
        // each sprout while behind moves the clock on by one period of 15 s
        assertEquals(1 + 15000L * standingCount(a.ine), a.lastCommingUpTime);
    }

    @Test
    public void growthItemSpeedsGrowthUntilItExpires() throws Exception {
        // An item 42 used just now shortens the period to 10 s, so with 3 standing stalks the
        // clock reads 1 + 30000 = 30001.
        user().insertUsedItem(master().getItem(42));
        prefs().edit().putLong("lastCommingUpTime", 1).commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        // itemCountTextView shows how many items are active.
        assertEquals("1", text(a, R.id.itemCountTextView));
        ticks(a::update, () -> standingCount(a.ine) > 0);
        assertEquals(1 + 10000L * standingCount(a.ine), a.lastCommingUpTime);
        finishAll();

        // Moving item_from back by one day and one second ends the item's effect, so the count
        // shows 0 and the period returns to 15 s.
        user().getWritableDatabase().execSQL("UPDATE used_item SET item_from = item_from - ?", new Object[] {DAY + 1000});
        // The preferences are cleared so the state saved by the first run does not carry into the
        // second.
        prefs().edit().clear().putLong("lastCommingUpTime", 1).commit();
        HarvestActivity b = start(HarvestActivity.class, null);
        assertEquals("0", text(b, R.id.itemCountTextView));
        ticks(b::update, () -> standingCount(b.ine) > 0);
        assertEquals(1 + 15000L * standingCount(b.ine), b.lastCommingUpTime);
    }

    @Test
    public void pestsSpoilStalksOlderThanSixHoursUnlessManured() throws Exception {
        // A stalk standing since time 1 is older than six hours, so it shows "damage" and yields
        // 0.
        prefs().edit().putBoolean("ine0", true).putLong("lastCommingUpTime", 1).commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        Map stalk = standing(a::update, a.ine, 0);
        assertEquals("damage", stalk.get("face"));
        touch(a, stalk);
        assertEquals(0, ine());
        finishAll();

        // Item 1 in use keeps the same old stalk undamaged.
        user().insertUsedItem(master().getItem(1));
        prefs().edit().clear().putBoolean("ine0", true).putLong("lastCommingUpTime", 1).commit();
        HarvestActivity b = start(HarvestActivity.class, null);
        assertNotEquals("damage", standing(b::update, b.ine, 0).get("face"));
    }

    @Test
    public void standingStalksAreSavedOnLeaveAndComeBack() throws Exception {
        prefs().edit().putLong("lastCommingUpTime", 1).commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        ticks(a::update, () -> standingCount(a.ine) > 0);
        int slot = 0;
        // Finds the first slot that has a standing stalk; the ticks call above guarantees that one
        // exists.
        while (!Boolean.TRUE.equals(a.ine.get(slot).get("ine"))) {
            slot++;
        }
        // finishAll saves the slot flag, the face string and the growth time to prefs.
        finishAll();
        assertTrue(prefs().getBoolean("ine" + slot, false));
        assertEquals(a.ineFace, prefs().getString("ineFace", ""));
        assertEquals(a.lastCommingUpTime, prefs().getLong("lastCommingUpTime", 0));

        // A new screen restores the saved slot, and its stalk is visible again.
        HarvestActivity b = start(HarvestActivity.class, null);
        assertEquals(View.VISIBLE, ((View) standing(b::update, b.ine, slot).get("ineImageView")).getVisibility());
    }

    @Test
    public void buyingPaddy2TakesItsPriceAndOpensIt() throws Exception {
        // Exactly the 5000 price, so the balance ends at 0.
        IneCrypt.setInePoints(app(), 5000);
        HarvestActivity a = start(HarvestActivity.class, null);
        click(a, R.id.harvestButton);
        assertEquals("水田2を手に入れると、行くことができるようになります。今すぐ入手しますか?(5,000稲)", message());
        press(BUTTON_POSITIVE);
        assertEquals("水田2を手に入れました!", message());
        // The purchase is recorded in the ledger as 水田2 with -5000.
        assertEquals(0, ine());
        assertEquals(1, user().getSecondHarvest().size());
        assertEquals("水田2", lastIneUse().get("item_name"));
        assertEquals(-5000, lastIneUse().get("ine"));
        // Once paddy 2 is owned, the same button opens Harvest2Activity.
        click(a, R.id.harvestButton);
        started(a, Harvest2Activity.class);
    }

    @Test
    public void paddy2NeedsEnoughIneOrACharge() throws Exception {
        // One short of the 5000 price.
        IneCrypt.setInePoints(app(), 4999);
        HarvestActivity a = start(HarvestActivity.class, null);
        click(a, R.id.harvestButton);
        press(BUTTON_POSITIVE);
        assertEquals("稲が足りません", message());
        press(BUTTON_NEGATIVE); // OK offers the purchase again
        assertTrue(message().startsWith("水田2を手に入れると"));
        assertTrue(user().getSecondHarvest().isEmpty());
        // The neutral button leads to ChargeActivity without touching the balance.
        press(BUTTON_NEUTRAL);
        started(a, ChargeActivity.class);
        assertEquals(4999, ine());
    }

    @Test
    public void harvestingInPaddy2AddsIneAndTabReturnsToPaddy1() throws Exception {
        // An item 41 in use opens paddy 2 here, as buying 41 in the shop does.
        user().insertUsedItem(master().getItem(41));
        // The _2 key makes slot 3 of paddy 2 stand.
        prefs().edit().putBoolean("ine3_2", true).commit();
        Harvest2Activity a = start(Harvest2Activity.class, null);
        Map stalk = standing(a::update, a.ine, 3);
        int gain = gain(stalk.get("face"));
        touch(a, stalk);
        assertEquals(gain, ine());
        // Pausing clears the harvested slot's flag, ine3_2.
        STARTED.get(0).pause();
        assertFalse(prefs().getBoolean("ine3_2", true));
        click(a, R.id.harvestButton);
        started(a, HarvestActivity.class);
    }

    @Test
    public void activeItemsDialogListsExpiryAndMarksPaddy2EndingSoon() throws Exception {
        user().insertUsedItem(master().getItem(41));
        // Moving the start 26 days back puts the end near enough for the name to be marked as
        // ending soon.
        user().getWritableDatabase().execSQL("UPDATE used_item SET item_from = item_from - ?", new Object[] {26 * DAY});
        HarvestActivity a = start(HarvestActivity.class, null);
        click(a, R.id.itemImageView);
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        TextView name = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.nameTextView);
        // The name is followed by the end time in yyyy/MM/dd HH:mm form and まで有効.
        assertTrue(name.getText().toString().matches("水田2 \\(\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\dまで有効\\)"));
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, name.getCurrentTextColor());
    }

    @Test
    public void satisfactionGaugeHintsAtZero() {
        HarvestActivity a = start(HarvestActivity.class, null);
        // With no satisfaction the button shows a hint instead of the gauge.
        click(a, R.id.satisfactionImageButton);
        assertEquals("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう", message());
        // Twelve uses of 566 make the gauge dialog show x1.
        for (int i = 0; i < 12; i++) {
            user().insertUsedItem(master().getItem(566));
        }
        click(a, R.id.satisfactionImageButton);
        assertEquals("x1", dialogText(R.id.countTextView));
    }

    @Test
    public void spouseGreetsByNickname() {
        prefs().edit().putString("nickname", "太郎").putString("spouseName", "花子").commit();
        HarvestActivity a = start(HarvestActivity.class, null);
        String m = text(a, R.id.spouseMessageTextView);
        // The greeting starts with the nickname, さん and a newline, and continues with more text.
        assertTrue(m.startsWith("太郎さん\n") && m.length() > 5);
        assertEquals("伴侶 花子", text(a, R.id.spouseNameTextView));
    }

    @Test
    public void spouseTapGoesBackToTheTitle() {
        HarvestActivity a = start(HarvestActivity.class, null);
        click(a, R.id.spouseImageView);
        assertEquals("タイトル画面に戻ります。よろしいですか？", message());
        press(BUTTON_POSITIVE);
        started(a, TopActivity.class);
    }

    @Test
    public void paddyButtonsLeadToVillageAroundShopsAndItems() {
        prefs().edit().putBoolean("seller", true).putInt("officeRank", 3).commit();
        user().insertResident("田中", 500, "1", "1", "0");
        HarvestActivity a = start(HarvestActivity.class, null);
        click(a, R.id.villageButton);
        started(a, VillageActivity.class);
        click(a, R.id.aroundCountryButton);
        // The around-country button passes area 1 as an extra.
        assertEquals(1, started(a).getIntExtra("area", 0));
        click(a, R.id.sellerImageButton);
        // choose(1) picks the second entry of the dialog's choices, which leads to
        // SpecialSellerActivity.
        choose(1);
        started(a, SpecialSellerActivity.class);
        click(a, R.id.menuMainImageButton);
        // choose(0) opens own items with goTo=harvest. Started with that intent, ItemOwnActivity's
        // menu button leads back to the paddy.
        choose(0);
        Intent own = started(a);
        assertEquals("harvest", own.getStringExtra("goTo"));
        ItemOwnActivity o = start(ItemOwnActivity.class, own);
        click(o, R.id.menuMainImageButton);
        started(o, HarvestActivity.class);
    }
}
