/*
 * Checks that the master data singleton, built from the bundled asset CSVs, answers the lookups
 * the screens make: office ranks, surnames, items and the shop lists, countries, famous visitors
 * and spouse messages. Before each test, setUp fetches the store through getInstance with the
 * Robolectric application and its assets. The last test empties tables and drives onUpgrade to
 * show which tables each old version reloads. Throughout, a missing key comes back as an empty
 * string, an empty map, an empty list or 0 rather than null, and the tests assert exactly that
 * shape.
 */
package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The master data built from the asset CSVs answers the lookups the screens make. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    /**
     * Assigned in setUp before each test from the singleton factory.
     */
    private MyojiBakumatsuData data;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        data = MyojiBakumatsuData.getInstance(ctx, ctx.getAssets());
    }

    /**
     * Collects the given column of every row as an Integer, in row order; for example, rows
     * {item_id:420} and {item_id:300} give [420, 300]. A row holding the id as another type throws
     * ClassCastException and fails the test.
     */
    private static List<Integer> ids(List<Map> rows, String key) {
        List<Integer> ids = new ArrayList<>();
        for (Map row : rows) {
            ids.add((Integer) row.get(key));
        }
        return ids;
    }

    @Test
    public void officeRanksAndSurnamesByRankAndKanji_missingOnesAreEmpty() {
        // Rank 1 is the first entry and 303 the last. So 304 lies past the table and gives "", and
        // rank 0 gives an empty map. The colour is kept as the string "493759", not as a number.
        assertEquals("少初位下", data.getByRank(1));
        Map top = data.getByRankInfo(303);
        assertEquals("内閣総理大臣・清総統", top.get("name"));
        assertEquals("493759", top.get("color"));
        assertEquals("", data.getByRank(304));
        assertTrue(data.getByRankInfo(0).isEmpty());
        List<Map> ranks = data.getAllOfficeRank();
        assertEquals(303, ranks.size());
        // getAllOfficeRank returns rows in rank order with Integer ranks: index 0 holds rank 1 and
        // index 302 holds rank 303.
        assertEquals(1, ranks.get(0).get("rank"));
        assertEquals(303, ranks.get(302).get("rank"));

        // battles draw a surname rank from 1 to 9999
        assertEquals("佐藤", data.getMyojiByRank(1));
        // Rank 9999 is the highest a battle can draw, so it must exist; 10000 is one past the end
        // and gives "".
        assertFalse(data.getMyojiByRank(9999).isEmpty());
        assertEquals("", data.getMyojiByRank(10000));
        // getMyojiByKanji is the reverse lookup: a listed surname gives its rank, and an unlisted
        // one gives 0.
        assertEquals(1, data.getMyojiByKanji("佐藤"));
        assertEquals(0, data.getMyojiByKanji("無名"));
        Map myoji = data.getMyoji(3);
        assertEquals(3, myoji.get("rank"));
        assertEquals(data.getMyojiByRank(3), myoji.get("myoji_kanji"));
        assertTrue(data.getMyoji(0).isEmpty());
    }

    @Test
    public void itemById_andTheShopListsFilterByKindAndSeller() {
        // Kind and effect come back as strings but the effect percent comes back as a Double, so
        // each value is compared in its own type.
        Map sushi = data.getItem(567);
        assertEquals("寿司", sushi.get("item_name"));
        assertEquals("5", sushi.get("item_kind"));
        assertEquals("48", sushi.get("item_effect"));
        assertEquals(10.0, (Double) sushi.get("item_effect_percent"), 0);
        assertTrue(data.getItem(99999).isEmpty());

        // merchant list: kinds 2-5, never seller 9
        List<Map> village = data.getVillageItem();
        assertFalse(village.isEmpty());
        for (Map item : village) {
            assertTrue(Arrays.asList("2", "3", "4", "5").contains(item.get("item_kind")));
            assertFalse("9".equals(item.get("item_seller")));
        }
        // Item 567 has kind 5, which the kind filter admits, so its absence shows that a second
        // filter is at work besides kind.
        assertTrue(ids(village, "item_id").contains(300));
        assertFalse(ids(village, "item_id").contains(567));
        // paddy list: kind 1 sold by the merchant
        assertEquals(Arrays.asList(1, 41, 44, 45), ids(data.getHarvestItem(), "item_id"));
        // building list: every kind 4, seller 9 included (the sushi shop is granted, not sold)
        List<Map> buildings = data.getBuildingItem();
        for (Map item : buildings) {
            assertEquals("4", item.get("item_kind"));
        }
        // 420 is a kind 4 building that the full building list must contain.
        assertTrue(ids(buildings, "item_id").contains(420));

        // the village draws only the buildings it owns; no filter gives them all
        List<Map> owned = new ArrayList<>();
        // 567 is not kind 4, so naming it as owned must not add it; only owned ids that are
        // buildings come back. The result order is not asserted, hence the sort.
        for (int id : new int[] {420, 300, 567}) {
            Map m = new HashMap();
            m.put("item_id", id);
            owned.add(m);
        }
        List<Integer> ownedIds = ids(data.getBuildingItem(owned), "item_id");
        Collections.sort(ownedIds);
        assertEquals(Arrays.asList(300, 420), ownedIds);
        // An empty owned list does not mean "owns nothing": it yields the same number of rows as
        // the unfiltered list.
        assertEquals(buildings.size(), data.getBuildingItem(new ArrayList<Map>()).size());
    }

    @Test
    public void countriesByAreaAndById_unknownOnesAreEmpty() {
        List<Map> all = data.getCountries();
        // All 66 countries are listed, starting with country_id 1 in row 0. Area 99 has no country
        // and gives an empty list.
        assertEquals(66, all.size());
        assertEquals(1, all.get(0).get("country_id"));
        List<Map> area2 = data.getCountries(2);
        assertFalse(area2.isEmpty());
        for (Map c : area2) {
            assertEquals(2, c.get("area"));
        }
        assertTrue(data.getCountries(99).isEmpty());

        Map first = data.getCountry(1);
        assertEquals(1, first.get("area"));
        // tab-separated, so the list of countries it may attack keeps its commas
        assertEquals("2,3,4,5,6,7,8,9,10,11,12", first.get("attack_country_id"));
        // Area and compatibility come back as Integers, while attack_country_id stays a string; an
        // unknown id gives an empty map.
        assertEquals(50, first.get("compatibility"));
        assertTrue(data.getCountry(999).isEmpty());
    }

    @Test
    public void famousVisitorsUpToAnId_andSpouseMessagesByRarity() {
        Map ryoma = data.getComeFamous(3);
        assertEquals("坂本", ryoma.get("myoji"));
        assertEquals("龍馬", ryoma.get("namae"));
        assertTrue(data.getComeFamous(999).isEmpty());
        // getComeFamousExist(3) returns the visitors with ids up to 3. Their order is not
        // asserted, so they are sorted before comparing.
        List<Integer> come = ids(data.getComeFamousExist(3), "id");
        Collections.sort(come);
        assertEquals(Arrays.asList(1, 2, 3), come);
        // only a visitor who has already come counts as famous
        assertTrue(data.isFamous("坂本", 3));
        // isFamous takes a surname and the latest visitor id. 坂本 is visitor 3, so with id 2 he has
        // not come yet and the answer is false.
        assertFalse(data.isFamous("坂本", 2));
        assertFalse(data.isFamous("無名", 99));

        // Each rarity has a single fixed message in the bundled data, so the texts are compared
        // exactly.
        assertEquals("今日も稲の世話をがんばりましょう。", data.getMessageNormal());
        assertEquals("いつも村のためにありがとうございます。", data.getMessageRare());
    }

    @Test
    public void upgradeReloadsTheTablesEachOldVersionNeeds() {
        // the lookups close the database, so each step opens it again
        for (String table : new String[] {"item", "message", "officeRank", "country"}) {
            // After this loop, every read below finds an empty table unless onUpgrade refills it.
            data.getWritableDatabase().execSQL("DELETE FROM " + table);
        }
        // version 17 reloads item, message and officeRank only
        data.onUpgrade(data.getWritableDatabase(), 17, MyojiBakumatsuData.DATABASE_VERSION);
        // The countries stay empty after the version-17 step, while items, ranks and messages are
        // back. This is how the test shows that the step skips the country table.
        assertTrue(data.getCountries().isEmpty());
        assertEquals("寿司", data.getItem(567).get("item_name"));
        assertEquals(303, data.getAllOfficeRank().size());
        assertEquals("今日も稲の世話をがんばりましょう。", data.getMessageNormal());
        // version 4 and older also reload the countries
        data.onUpgrade(data.getWritableDatabase(), 4, MyojiBakumatsuData.DATABASE_VERSION);
        // From version 4 the countries return to all 66 rows. Item 567 still reads correctly after
        // item has been reloaded a second time.
        assertEquals(66, data.getCountries().size());
        assertEquals("寿司", data.getItem(567).get("item_name"));
    }
}
