/*
 * Tests MyojiBakumatsuUserData, and SqliteUserData for the omamori history, directly against the
 * app's databases, taking items and buildings by id from the master data. Each test writes rows
 * through the insert, fit, use or delete methods and checks the counts, sums, limits and order the
 * getters derive from them. The support rule runs before setUp, so reset() has already dropped the
 * DB singletons, and getInstance opens new helpers for the test. History tests sleep between
 * writes because those rows are ordered by their time stamp.
 */
package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user database records and gives back what the game writes. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @Rule
    public final TestRule support = TestSupport.rule();

    private Context ctx;
    private MyojiBakumatsuData data;
    private MyojiBakumatsuUserData user;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        data = MyojiBakumatsuData.getInstance(ctx, ctx.getAssets());
        user = MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets());
    }

    /** The history rows are stamped with the clock: let it move on between two writes. */
    private static void later() throws InterruptedException {
        Thread.sleep(5);
    }

    /**
     * Takes one key from each row in list order, so one list assert checks both the values and
     * their order.
     */
    private static List<Object> column(List<Map> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Map row : rows) {
            values.add(row.get(key));
        }
        return values;
    }

    @Test
    public void itemCountsAccumulate_andAreUsedUpChangedOrDeleted() {
        Map token = data.getItem(525);
        user.insertItem(token);
        user.insertItem(token);
        assertEquals(2, user.getItemCount(525));
        // 2 + 9 = 11.
        user.insertItem(token, 9);
        assertEquals(11, user.getItemCount(525));
        // changeItem(525, 10) turns 11 into 1, so it takes the given number away.
        user.changeItem(525, 10);
        assertEquals(1, user.getItemCount(525));
        // using the last one removes the row
        user.useItem(token);
        assertFalse(user.isOwnedItem(525));
        assertEquals(0, user.getItemCount(525));
        user.insertItem(token, 3);
        // 3 - 1 = 2: use takes one away while more remain.
        user.useItem(token);
        assertEquals(2, user.getItemCount(525));
        // deleteItem drops the row whatever the count.
        user.deleteItem(525);
        assertFalse(user.isOwnedItem(525));
        // an item not owned is neither changed nor used into being
        user.changeItem(238, 1);
        user.useItem(data.getItem(238));
        assertFalse(user.isOwnedItem(238));

        user.insertItem(data.getItem(181));
        List<Map> items = user.getItems();
        assertEquals(1, items.size());
        // Only 181 is listed, since the 525 row is gone and 238 was never added; item_fit "0"
        // until fitItem sets "1".
        assertEquals("錦の御旗", items.get(0).get("item_name"));
        assertEquals("0", items.get(0).get("item_fit"));
    }

    @Test
    public void fittedItemsAddEffectTimesCount_andUsedItemsAddSatisfaction() {
        user.insertItem(data.getItem(100), 3);   // 木刀, offense 10
        user.insertItem(data.getItem(238));      // 兜, defense 50
        assertEquals(0.0, user.getFitEffectOffense(), 0);
        user.fitItem(100, "1");
        user.fitItem(238, "1");
        // The effect is multiplied by the count owned: 3 × 10 = 30 offense, 1 × 50 = 50 defense.
        assertEquals(30.0, user.getFitEffectOffense(), 0);
        assertEquals(50.0, user.getFitEffectDefense(), 0);
        assertEquals(2, user.getFitItems().size());

        assertEquals(0, user.getSatisfactionItem());
        user.insertUsedItem(data.getItem(614)); // 村祭り 20
        user.insertUsedItem(data.getItem(614));
        user.insertUsedItem(data.getItem(567)); // 寿司 10
        user.insertUsedItem(data.getItem(1));   // 肥料: no satisfaction
        // 20 + 20 + 10 + 0 = 50: every use counts, including repeats.
        assertEquals(50, user.getSatisfactionItem());
    }

    @Test
    public void buildingsSetThePopulationAndIneLimits_andGoByPosition() {
        // With no buildings the population limit is 10 and the ine limit 0.
        assertEquals(10, user.getMaxPopulation());
        assertEquals(0, user.getMaxIne());
        user.insertBuilding(data.getItem(300), 1, 1); // 家 10
        user.insertBuilding(data.getItem(303), 2, 1); // 長屋 40
        user.insertBuilding(data.getItem(301), 3, 1); // 米蔵 1000
        user.insertBuilding(data.getItem(301), 4, 2);
        // 10 + 40 = 50; the 10 of an empty village is not added on top.
        assertEquals(50, user.getMaxPopulation());
        // Two storehouses at 1000 each give 2000.
        assertEquals(2000, user.getMaxIne());
        assertEquals(2, user.getBuildingCount(301));
        assertEquals(0, user.getBuildingCount(420));
        assertTrue(user.isOwnedBuilding(303));
        // getHouse lists the two dwellings (家 and 長屋), not the storehouses.
        assertEquals(2, user.getHouse().size());

        // deleteBuilding takes a position (x, y), not an item id; removing (1, 1) drops the house:
        // 50 - 10 = 40.
        user.deleteBuilding(1, 1);
        assertEquals(40, user.getMaxPopulation());
        user.deleteBuilding(4, 2);
        assertEquals(1000, user.getMaxIne());
        List<Map> left = user.getBuilding();
        assertEquals(2, left.size());
        // The remaining rows are at x 2 and 3.
        assertEquals(Arrays.asList(2, 3), column(left, "position_x"));
    }

    @Test
    public void residentsSumByFamily_keepTheFamilysRank_andLeaveTheOwnFamilyAtHome() {
        user.insertResident("佐藤", 2, "1", "0", "1");   // the player's own family
        user.insertResident("鈴木", 8, "5", "2", "0");   // a beaten family moves in
        user.insertResident("鈴木", -3, "7", "0", "0");  // battle losses: the family keeps rank "2"
        // Rows add up, negative ones included: 2 + 8 - 3 = 7.
        assertEquals(7, user.getPopulation());
        assertEquals(5, user.getMyojiPopulation("鈴木"));
        assertEquals(0, user.getMyojiPopulation("高橋"));
        List<Map> groups = user.getResident();
        assertEquals(Arrays.asList("佐藤", "鈴木"), column(groups, "myoji"));
        // The group keeps rank "2" from its first row, even though the later row brought "0".
        assertEquals("2", groups.get(1).get("resident_kind"));

        // The away family is 鈴木 with its summed 5, not the player's own.
        Map away = user.getAwayResident();
        assertEquals("鈴木", away.get("myoji"));
        assertEquals(5, away.get("population"));
        // a ranked family rises only above five people
        assertEquals("", user.getRevolutionResident());
        user.insertResident("鈴木", 1, "4", "0", "0");
        // 5 + 1 = 6 is above five, so 鈴木 now qualifies.
        assertEquals("鈴木", user.getRevolutionResident());

        user.deleteMyoji("鈴木");
        // All 鈴木 rows go, leaving 佐藤's 2.
        assertEquals(2, user.getPopulation());
        assertTrue(user.getAwayResident().isEmpty());
    }

    @Test
    public void historiesComeNewestFirst_andDefaultsKeepTheLastValue() throws Exception {
        user.insertVillageHistory("a", "32");
        later();
        user.insertVillageHistory("b", "30");
        later();
        user.insertVillageHistory("c", "32");
        assertEquals(Arrays.asList("c", "b", "a"), column(user.getVillageHistory(), "message"));
        // The unfiltered list is newest first, but filtering by kind "32" gives a before c.
        assertEquals(Arrays.asList("a", "c"), column(user.getVillageHistory("32"), "message"));

        user.insertIneHistory("ine1");
        user.insertIneHistory("ine2");
        user.insertIneHistory("ine1");
        user.insertIneHistory("ine1");
        assertEquals(Arrays.asList("ine1", "ine2"), column(user.getIneHistory(), "ine_kind"));
        // Repeated kinds collapse into one row with a count, returned as Long: ine1 three times,
        // ine2 once.
        assertEquals(Arrays.asList(3L, 1L), column(user.getIneHistory(), "ine_count"));

        user.insertIneUseHistory("4", "稲チャージ", "", "ine0.png", 500, 1500);
        later();
        user.insertIneUseHistory("03", null, "300", null, -1000, 500); // unnamed point record: not listed
        later();
        user.insertIneUseHistory("03", "家", "4", "300.png", -1000, 500);
        // Newest first; the 稲チャージ row is listed even though its second value is empty.
        assertEquals(Arrays.asList("家", "稲チャージ"), column(user.getIneUseHistory(), "item_name"));

        user.insertOfficeRankHistory("少初位下", 1);
        later();
        user.insertOfficeRankHistory("内閣総理大臣・清総統", 303);
        // The rank 303 row was written later, so it comes first.
        assertEquals(Arrays.asList(303, 1), column(user.getOfficeRankHistory(), "office_rank"));
        assertEquals("少初位下", user.getOfficeRankHistory(1).get("office_rank_name"));
        // No history row for rank 2, so an empty map comes back, not null.
        assertTrue(user.getOfficeRankHistory(2).isEmpty());

        assertNull(user.getDefaults("restoration"));
        user.insertDefaults("restoration", "1");
        user.insertDefaults("restoration", "2");
        // A second insert under the same key replaces the first, so the last value is kept.
        assertEquals("2", user.getDefaults("restoration"));
    }

    @Test
    public void omamoriHistoryGivesTheNewestHundred() {
        SqliteUserData omamori = SqliteUserData.getInstance(ctx, ctx.getAssets());
        for (int i = 1; i <= 101; i++) {
            // Time stamps rise with i (1000, 2000, ...), so n101 is the newest.
            omamori.insertOmamoriHistory("n" + i, i, "p", "img" + i, i * 1000L);
        }
        List<Map> history = omamori.getOmamoriHistory();
        assertEquals(100, history.size());
        assertEquals("n101", history.get(0).get("namae"));
        // Newest first and capped at 100: n101 down to n2, with n1 dropped.
        assertEquals("n2", history.get(99).get("namae"));
    }
}
