/*
 * Tests the item screens through their ListView adapters. open sets the 稲 balance, starts a screen
 * and returns its list; row finds an item's position by item_id; text renders one row; quantity
 * fills in and confirms the count dialog. Purchases and uses are checked through item counts, the
 * 稲 balance, the latest ledger entry (name, amount, kind) and any intent started toward the
 * village. The tests cover both shops, own items (using, equipping, building, giving, tools), the
 * 100-for-5000 exchange, rare items and the ledger screen.
 */
package net.obdefen.myojiBakumatsu;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.obdefen.util.string.IneCrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The paddy and village shops, own items, exchange, rare items, the 稲 ledger. */
@RunWith(RobolectricTestRunner.class)
public class ItemShopJobsTest {

    @Rule
    public final TestRule support = rule();

    static <T extends Activity> ListView open(Class<T> c, int ine, Intent i) {
        // The balance is set before start, so the screen shows it from the beginning.
        IneCrypt.setInePoints(app(), ine);
        return list(start(c, i));
    }

    static ListView own() {
        return list(start(ItemOwnActivity.class, null));
    }

    /** Position of the row holding item id in a shop or inventory list. */
    static int row(ListView lv, int id) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Ids are compared as strings, so the match works whether the row holds an Integer or
            // a String.
            if (((Map) lv.getAdapter().getItem(i)).get("item_id").toString().equals("" + id)) {
                return i;
            }
        }
        // An item missing from the list fails the test here, not at a later lookup.
        throw new AssertionError("no row for item " + id);
    }

    static String text(ListView lv, int pos, int viewId) {
        // A null convertView makes the adapter build a fresh row from the current data.
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    /** Types a count into the latest quantity dialog (item_dialog) and presses OK. */
    static void quantity(String n) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.numText)).setText(n);
        d.findViewById(R.id.okButton).performClick();
        // idle lets the resulting purchase or message dialog finish before the test reads it.
        idle();
    }

    @Test
    public void buyingPaddyItemsTakesPriceTimesCount() {
        ListView lv = open(ItemHarvestActivity.class, 1000, null);
        // Item 1 costs 100, so 3 cost 300 and the balance goes from 1000 to 700; the ledger names
        // the purchase 肥料3個 with -300 and kind "1".
        tap(lv, row(lv, 1));
        assertEquals("1つ100稲で購入しますか？\n数量を入力してください", dialogText(R.id.messageTextView));
        quantity("3");
        assertEquals(3, user().getItemCount(1));
        assertEquals(700, ine());
        assertEquals("700稲", ((TextView) ((Activity) lv.getContext()).findViewById(R.id.ineTextView)).getText().toString());
        assertEquals("肥料3個", lastIneUse().get("item_name"));
        assertEquals(-300, lastIneUse().get("ine"));
        assertEquals("1", lastIneUse().get("ine_use_kind"));
    }

    @Test
    public void typedCountIsCheckedInBothShops() {
        for (Class<? extends Activity> shop : new Class[] {ItemHarvestActivity.class, ItemVillageActivity.class}) {
            ListView lv = open(shop, 1000, null);
            // Item 1 is tested in the paddy shop and item 100 in the village shop.
            int pos = row(lv, shop == ItemHarvestActivity.class ? 1 : 100);
            // Empty, non-numeric and zero counts share one message, and six digits exceeds the
            // 5-digit limit. The last count is just beyond 1000 稲: 11 × 100 = 1100 in the paddy
            // shop and 2 × 1000 = 2000 in the village shop.
            String[][] cases = {{"", "1以上の数値を入力してください"}, {"1a", "1以上の数値を入力してください"},
                    {"0", "1以上の数値を入力してください"}, {"123456", "数値は5桁以内で入力してください"},
                    {shop == ItemHarvestActivity.class ? "11" : "2", "稲が足りません"}};
            for (String[] c : cases) {
                tap(lv, pos);
                quantity(c[0]);
                assertEquals(c[0], c[1], message());
            }
            // None of the rejected counts charged anything or added an item.
            assertEquals(1000, ine());
            assertTrue(user().getItems().isEmpty());
        }
    }

    @Test
    public void tooLittleIneForOneOffersACharge() {
        // With 999, not even one 1000 item is affordable, so the shortage shows at once and the
        // neutral button offers a charge.
        ListView lv = open(ItemVillageActivity.class, 999, null);
        tap(lv, row(lv, 100));
        assertEquals("稲が足りません", message());
        press(BUTTON_NEUTRAL);
        started((Activity) lv.getContext(), ChargeActivity.class);
        // 99 is one short of item 1's 100.
        lv = open(ItemHarvestActivity.class, 99, null);
        tap(lv, row(lv, 1));
        assertEquals("稲が足りません", message());
        assertTrue(user().getItems().isEmpty());
    }

    @Test
    public void paddy2LicenceIsBoughtOnce() {
        // 6000 - 5000 leaves 1000. A second attempt is refused as already owned, even with enough
        // 稲.
        ListView lv = open(ItemHarvestActivity.class, 6000, null);
        tap(lv, row(lv, 41));
        assertEquals("5,000稲で購入しますか？", message());
        press(BUTTON_POSITIVE);
        assertEquals("水田画面の右上にある稲のタブをタップすると、水田2に切り替えることができます", message());
        assertEquals(1, user().getSecondHarvest().size());
        assertEquals(1000, ine());
        assertEquals("水田2", lastIneUse().get("item_name"));
        IneCrypt.setInePoints(app(), 6000);
        tap(lv, row(lv, 41));
        assertEquals("このアイテムはすでに持っています", message());
    }

    @Test
    public void buyingVillageGoodsAddsThemAndMarksThemOwned() {
        ListView lv = open(ItemVillageActivity.class, 5000, null);
        int pos = row(lv, 100);
        tap(lv, pos);
        // Two items at 1000 each take the balance from 5000 to 3000 and mark the row as owned.
        quantity("2");
        assertEquals(2, user().getItemCount(100));
        assertEquals(3000, ine());
        assertEquals("木刀2個", lastIneUse().get("item_name"));
        assertEquals(-2000, lastIneUse().get("ine"));
        assertEquals(View.VISIBLE, lv.getAdapter().getView(pos, null, lv).findViewById(R.id.ownImageView).getVisibility());
    }

    @Test
    public void buyingABuildingGoesToTheVillageToPlaceIt() {
        ListView lv = open(ItemVillageActivity.class, 5000, null);
        // Building 300 costs 2000 but the balance stays 5000 here; the village is sent the
        // building to place.
        tap(lv, row(lv, 300));
        assertEquals("2,000稲で購入しますか？", message());
        press(BUTTON_POSITIVE);
        Intent i = started((Activity) lv.getContext());
        assertEquals(VillageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("300", ((Map) i.getSerializableExtra("purchaseBuilding")).get("item_id").toString());
        assertEquals(5000, ine());
    }

    /** 建物 and その他 scroll the village shop to its first building (kind 4) and first other item (kind 5). */
    @Test
    public void buildingButtonLandsOnTheFirstBuilding() {
        ListView lv = open(ItemVillageActivity.class, 0, null);
        Activity a = (Activity) lv.getContext();
        click(a, R.id.buildingButton);
        assertEquals(firstOfKind(lv, "4"), lv.getFirstVisiblePosition());
        click(a, R.id.otherItemButton);
        assertEquals(firstOfKind(lv, "5"), lv.getFirstVisiblePosition());
    }

    private static int firstOfKind(ListView lv, String kind) {
        int i = 0;
        // firstOfKind assumes the kind is present; comparison is by string item_kind.
        while (!kind.equals(((Map) lv.getAdapter().getItem(i)).get("item_kind"))) {
            i++;
        }
        return i;
    }

    @Test
    public void lotteryTicketCostsItsPriceAndPaysOut() {
        ListView lv = open(ItemVillageActivity.class, 1000, null);
        // A 537 ticket costs 500 and pays 51 to 999, so the balance is 500 plus the win.
        tap(lv, row(lv, 537));
        press(BUTTON_POSITIVE);
        int won = Integer.parseInt(message().replace("稲当たりました！", ""));
        assertTrue(won >= 51 && won <= 999);
        assertEquals(500 + won, ine());
        // The ledger holds exactly two amounts, -500 and the win; as a set, their order does not
        // matter.
        assertEquals(Set.of(-500, won), ((List<Map>) user().getIneUseHistory()).stream().map(r -> r.get("ine")).collect(Collectors.toSet()));
    }

    @Test
    public void singleToolIsBoughtOneAtATime() {
        ListView lv = open(ItemVillageActivity.class, 3000, null);
        // Item 529 goes straight to a yes/no dialog with no count; 3000 leaves 0.
        tap(lv, row(lv, 529));
        assertEquals("3,000稲で購入しますか？", message());
        press(BUTTON_POSITIVE);
        assertEquals(1, user().getItemCount(529));
        assertEquals(0, ine());
    }

    @Test
    public void usingAConsumableStartsItsEffect() {
        // Using 2 of 3 adds 2 active effects and leaves 1, shown as 肥料 x1.
        user().insertItem(master().getItem(1), 3);
        ListView lv = own();
        tap(lv, row(lv, 1));
        quantity("2");
        assertEquals(2, user().getIncreaseItems().size());
        assertEquals(1, user().getItemCount(1));
        assertEquals("肥料 x1", text(lv, row(lv, 1), R.id.nameTextView));
    }

    @Test
    public void usedCountMustBeANumberWithinTheOwned() {
        user().insertItem(master().getItem(1), 3);
        ListView lv = own();
        // "" and "x" are not numbers; 4 is more than the 3 owned.
        String[][] cases = {{"", "数値を入力してください"}, {"x", "数値を入力してください"}, {"4", "持っている個数を超えています"}};
        for (String[] c : cases) {
            tap(lv, row(lv, 1));
            quantity(c[0]);
            assertEquals(c[1], message());
        }
        assertEquals(3, user().getItemCount(1));
        assertTrue(user().getIncreaseItems().isEmpty());
    }

    @Test
    public void weaponsAreEquippedAndTakenOff() {
        user().insertItem(master().getItem(100));
        ListView lv = own();
        // Item 100 is the only one owned, so it sits at row 0.
        tap(lv, 0);
        assertEquals("アイテムを装備しますか？", message());
        press(BUTTON_POSITIVE);
        assertEquals(1, user().getFitItems().size());
        assertTrue(text(lv, 0, R.id.descriptionTextView).endsWith("(装備中)"));
        tap(lv, 0);
        assertEquals("装備を外しますか？", message());
        press(BUTTON_POSITIVE);
        assertTrue(user().getFitItems().isEmpty());
        assertTrue(text(lv, 0, R.id.descriptionTextView).endsWith("(未装備)"));
    }

    @Test
    public void ownedBuildingIsTakenToTheVillageToBuild() {
        user().insertItem(master().getItem(300));
        ListView lv = own();
        tap(lv, 0);
        assertEquals("建物を建てますか", message());
        press(BUTTON_POSITIVE);
        Intent i = started((Activity) lv.getContext());
        assertEquals(VillageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("300", ((Map) i.getSerializableExtra("purchaseBuilding")).get("item_id").toString());
    }

    @Test
    public void presentToTheSpouseRaisesSatisfaction() {
        user().insertItem(master().getItem(566));
        ListView lv = own();
        tap(lv, 0);
        assertEquals("伴侶にあげますか？", message());
        press(BUTTON_POSITIVE);
        // One gift of 566 adds 10 satisfaction and consumes the item.
        assertEquals("伴侶はとても嬉しそうです。村人の満足度が上がりました！", message());
        assertEquals(10, user().getSatisfactionItem());
        assertFalse(user().isOwnedItem(566));
    }

    @Test
    public void everyThirdSatisfactionLevelBringsAGift() {
        // Twenty-nine earlier uses plus this gift make 30, reaching level 3, which also gives an
        // item with id 569 to 603.
        for (int i = 0; i < 29; i++) {
            user().insertUsedItem(master().getItem(566));
        }
        user().insertItem(master().getItem(566));
        ListView lv = own();
        tap(lv, 0);
        press(BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("satisfactionLevel", 0));
        Map gift = (Map) user().getItems().get(0);
        int id = (Integer) gift.get("item_id");
        assertTrue(id >= 569 && id <= 603);
        assertEquals("伴侶はとても嬉しそうです。村人の満足度レベルが3に上がり、" + gift.get("item_name") + "を手に入れました！",
                dialogText(R.id.messageTextView));
        assertEquals(1, user().getVillageHistory("20").size());
    }

    @Test
    public void toolsStartMoveBreakAndExpelModes() {
        // Items 529, 530 and 534 start move mode, break mode and the expel list, respectively.
        for (int id : new int[] {529, 530, 534}) {
            user().insertItem(master().getItem(id));
        }
        Intent move = nextOf(529), brk = nextOf(530), expel = nextOf(534);
        assertEquals(VillageActivity.class.getName(), move.getComponent().getClassName());
        assertTrue(move.getBooleanExtra("moving", false));
        assertEquals(VillageActivity.class.getName(), brk.getComponent().getClassName());
        assertTrue(brk.getBooleanExtra("breaking", false));
        assertEquals(ExpelResidentListActivity.class.getName(), expel.getComponent().getClassName());
    }

    private static Intent nextOf(int id) {
        // The own list is reopened for each tool, so each intent comes from its own screen.
        ListView lv = own();
        tap(lv, row(lv, id));
        return started((Activity) lv.getContext());
    }

    @Test
    public void hundredExchangeItemsSellFor5000() {
        user().insertItem(master().getItem(2), 100);
        // goTo=harvest sends the menu button back to the paddy.
        Intent i = new Intent().putExtra("goTo", "harvest");
        ListView lv = open(ItemChangeActivity.class, 100, i);
        assertEquals("米俵 x100", text(lv, 0, R.id.nameTextView));
        tap(lv, 0);
        assertEquals("100個を5000稲で売りますか？", message());
        press(BUTTON_POSITIVE);
        // 100 plus 5000 gives 5100; the row disappears and the ledger records kind "11".
        assertEquals(5100, ine());
        assertFalse(user().isOwnedItem(2));
        assertEquals("米俵売却", lastIneUse().get("item_name"));
        assertEquals("11", lastIneUse().get("ine_use_kind"));
        assertEquals(0, lv.getAdapter().getCount());
        Activity a = (Activity) lv.getContext();
        click(a, R.id.menuMainImageButton);
        started(a, HarvestActivity.class);
    }

    @Test
    public void exchangeNeedsAHundredAndTakesOnlyAHundred() {
        // 99 is below the 100 needed to exchange.
        user().insertItem(master().getItem(6), 99);
        ListView lv = open(ItemChangeActivity.class, 0, null);
        tap(lv, 0);
        assertEquals("100個集めると交換できるようになります", message());
        assertEquals(0, ine());
        // 151 more makes 250; the exchange takes only 100, leaving 150 and adding 5000.
        user().insertItem(master().getItem(6), 151);
        lv = open(ItemChangeActivity.class, 0, null);
        tap(lv, 0);
        press(BUTTON_POSITIVE);
        assertEquals(150, user().getItemCount(6));
        assertEquals(5000, ine());
    }

    @Test
    public void rareItemsAreListed() {
        user().insertItem(master().getItem(531));
        user().insertItem(master().getItem(1));
        // Only item 531 is listed, not item 1.
        ListView lv = list(start(ItemRareActivity.class, null));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("八咫鏡 x1", text(lv, 0, R.id.nameTextView));
    }

    @Test
    public void ledgerListsTheNamedIneUses() {
        ListView lv = open(ItemHarvestActivity.class, 1000, null);
        tap(lv, row(lv, 1));
        quantity("3");
        lv = list(start(IneHistoryActivity.class, null));
        assertEquals(1, lv.getAdapter().getCount()); // the unnamed point record is not listed
        assertEquals("肥料3個(-300稲)", text(lv, 0, R.id.nameTextView));
        // The description ends with the balance after the purchase, 700.
        assertTrue(text(lv, 0, R.id.descriptionTextView).endsWith(" 700稲"));
    }
}
