/*
 * Drives the resident screens under Robolectric, where the own family 山田 has two residents and
 * each test first adds a 田中 family of three. The helpers build rows straight from the list
 * adapter, read which drawable an ImageView was made from, and open the family menu on the 田中 row.
 * The tests page through the list and follow the family menu to the surname-origin app, a web
 * page, the family composition and the omamori makers. They also open the famous residents, and
 * expel 田中 or are refused for one's own family.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Residents: the residents' list and its family menu, the famous residents, expelling a family. */
@RunWith(RobolectricTestRunner.class)
public class ResidentJobsTest {

    @Rule
    public final TestRule support = rule();

    /**
     * Several counts below rest on these five residents: 山田 with 2 and 田中 with 3.
     */
    @Before
    public void fresh() throws Exception {
        newInstall("山田");
        user().insertResident("田中", 3, "4", "0", "0");
    }

    /**
     * A null convertView makes the adapter inflate and bind a new row for the position, instead of
     * reading what the ListView laid out.
     */
    static View row(Activity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, read through
     * Robolectric's shadow, so it can be compared with R.drawable ids.
     */
    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static ResidentListActivity residents() {
        return start(ResidentListActivity.class, new Intent(app(), ResidentListActivity.class));
    }

    /** Taps 田中 (second row) and picks the family menu entry. */
    static void menu(ResidentListActivity a, int which) {
        // Row 0 is the own family, so position 1 is 田中. The count of eleven entries keeps the
        // indexes that tests pass (0, 1, 4 and 10) pointing at the same entries.
        tap(list(a), 1);
        assertEquals(11, alert().getListView().getAdapter().getCount());
        choose(which);
    }

    @Test
    public void browseTheResidentsPageByPage() {
        prefs().edit().putString("sex", "0").commit();
        // With 100 one-person villagers the totals are 2 + 3 + 100 = 105 residents in 102
        // families, so page 1 holds 100 rows and page 2 holds the remaining 2.
        for (int k = 0; k < 100; k++) {
            user().insertResident("村人" + k, 1, "4", "0", "0");
        }
        ResidentListActivity a = residents();
        assertEquals("村人一覧(P.1) ※家をタップしてみて", text(a, R.id.titleTextView));
        assertEquals("人口:105人 家の種類:102", text(a, R.id.populationTextView));
        View own = row(a, 0);
        assertEquals("山田家", text(own, R.id.nameTextView));
        assertEquals("2人", text(own, R.id.descriptionTextView));
        assertEquals(R.drawable.man50, image(own, R.id.imageView));
        assertEquals(R.drawable.item317, image(own, R.id.rareImageView)); // 山田: rank 12
        assertEquals(R.drawable.item320, image(row(a, 2), R.id.rareImageView)); // 村人k: no rank
        assertTrue(a.findViewById(R.id.nextButton).isEnabled());
        // Next shows page 2 with 102 - 100 = 2 rows and disables Next; Previous restores the 100
        // rows and disables itself on the first page.
        a.findViewById(R.id.nextButton).performClick();
        assertEquals("村人一覧(P.2) ※家をタップしてみて", text(a, R.id.titleTextView));
        assertEquals(2, list(a).getAdapter().getCount());
        assertFalse(a.findViewById(R.id.nextButton).isEnabled());
        a.findViewById(R.id.previousButton).performClick();
        assertEquals(100, list(a).getAdapter().getCount());
        assertFalse(a.findViewById(R.id.previousButton).isEnabled());
    }

    // 家の由来は？ hands the surname to the surname-origin app, or offers its store page
    @Test
    public void familyMenuHandsTheSurnameToTheOriginApp() {
        ResidentListActivity a = residents();
        menu(a, 0);
        assertEquals(a.getString(R.string.myoji_android_not_installed), shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.obdefen.myojiAndroid", started(a).getDataString());

        install("net.obdefen.myojiAndroid");
        menu(a, 0);
        Intent i = started(a);
        assertEquals("net.obdefen.myojiAndroid.SearchResultActivity", i.getComponent().getClassName());
        assertEquals("田中", i.getStringExtra("myojiKanji"));
        // getBooleanExtra is given true as its default, so reading false proves that eval was put
        // explicitly as false.
        assertFalse(i.getBooleanExtra("eval", true));

        menu(a, 1);
        assertEquals("http://surname-site.example/familyTree/applicationManage/", started(a).getDataString());
    }

    @Test
    public void familyCompositionListsHowEachMemberCame() {
        // A second 田中 group of one, with "2", makes the composition dialog list two dated rows:
        // the setup's group of three as 隣村から and this one as 結婚.
        user().insertResident("田中", 1, "2", "0", "0");
        menu(residents(), 10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("田中家の構成", shadowOf(d).getTitle().toString());
        ListView rows = (ListView) d.findViewById(R.id.listView);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("3人：隣村から", text(first, R.id.nameTextView));
        assertTrue(text(first, R.id.descriptionTextView).matches("日付:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("1人：結婚", text(rows.getAdapter().getView(1, null, rows), R.id.nameTextView));
    }

    @Test
    public void omamoriForAFamilyOpensTheMakerWithTheSurname() {
        ResidentListActivity a = residents();
        Class<?>[] makers = {SengokuOmamoriActivity.class, MyojiOmamoriActivity.class, KamonOmamoriActivity.class};
        for (int k = 0; k < 3; k++) {
            // Entry 4 opens a second chooser whose choices 0 to 2 match the makers array in order.
            // The family menu is reopened on each pass.
            menu(a, 4);
            choose(k);
            assertEquals("田中", started(a, makers[k]).getStringExtra("myojiKanji"));
        }
    }

    @Test
    public void famousResidentsAndTheirOmamori() {
        start(FamousResidentListActivity.class, new Intent(app(), FamousResidentListActivity.class));
        assertEquals("まだ村に幕末志士は来ていないようです", message());

        // With comeFamousId 2 the list holds two residents. Row 1 is 佐久間象山; each maker receives
        // the surname 佐久間, and the Sengoku maker also receives the id 2.
        prefs().edit().putInt("comeFamousId", 2).commit();
        FamousResidentListActivity a = start(FamousResidentListActivity.class, new Intent(app(), FamousResidentListActivity.class));
        assertEquals(2, list(a).getAdapter().getCount());
        tap(list(a), 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("佐久間象山", dialogText(R.id.titleTextView));
        d.findViewById(R.id.omamoriSengokuButton).performClick();
        Intent i = started(a, SengokuOmamoriActivity.class);
        assertEquals("佐久間", i.getStringExtra("myojiKanji"));
        assertEquals(2, i.getIntExtra("comeFamousId", 0));
        d.findViewById(R.id.omamoriMyojiButton).performClick();
        assertEquals("佐久間", started(a, MyojiOmamoriActivity.class).getStringExtra("myojiKanji"));
        d.findViewById(R.id.omamoriKamonButton).performClick();
        assertEquals("佐久間", started(a, KamonOmamoriActivity.class).getStringExtra("myojiKanji"));

        // The screen's own omamori button works without a chosen resident. idle lets its chooser
        // show before choice 1 is made, and the Myoji maker then starts with no extras.
        a.findViewById(R.id.omamoriButton).performClick();
        idle();
        choose(1);
        assertNull(started(a, MyojiOmamoriActivity.class).getExtras());
    }

    /**
     * Taps the first row of the item list, which holds the owned 追放状, then starts the expel list
     * from the intent that leftFor yields. Callers must own item 534 beforehand.
     */
    static ExpelResidentListActivity expelList() {
        ItemOwnActivity own = start(ItemOwnActivity.class, new Intent(app(), ItemOwnActivity.class));
        tap(list(own), 0); // 追放状
        return start(ExpelResidentListActivity.class, leftFor(own, ExpelResidentListActivity.class));
    }

    // Reached from the owned 追放状
    @Test
    public void expelAFamilyWithTheLastWrit() {
        // With only one copy owned, the item is gone after the expulsion. The list counts 山田 2 +
        // 田中 3 = 5 people in two families.
        user().insertItem(master().getItem(534));
        ExpelResidentListActivity a = expelList();
        assertEquals("人口:5人 家の種類:2", text(a, R.id.populationTextView));
        tap(list(a), 1);
        assertEquals("田中家を追放しますか？", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes every 田中 resident, uses up the item and records one history row of
        // kind "19". Closing the result message then leaves for the village.
        assertEquals(0, count("SELECT COUNT(*) FROM resident WHERE myoji='田中'"));
        assertFalse(user().isOwnedItem(534));
        assertEquals(1, history("19"));
        assertEquals("田中家を追放しました。悲しそうな顔で舟に乗せられていきました。", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        leftFor(a, VillageActivity.class);
    }

    @Test
    public void oneCannotExpelOnesOwnFamily() {
        // Two copies are owned, so a count still at 2 shows that the refusal consumed nothing. Row
        // 0 is the own 山田 family.
        user().insertItem(master().getItem(534), 2);
        ExpelResidentListActivity a = expelList();
        tap(list(a), 0);
        assertEquals("自分自身は追放できません", message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, user().getMyojiPopulation("山田"));
        assertEquals(2, user().getItemCount(534));
        assertEquals(0, history("19"));
        assertFalse(a.isFinishing());
    }
}
