/*
 * Walks the three omamori makers (sengoku, myoji and kamon) from the screens that open them,
 * through the how-to, select, preview and paid purchase steps, to the created page, the saved
 * history row and the image files. Each maker is a FragmentActivity whose current page sits in
 * R.id.container. top reads that page, follow taps the how-to link into the select page, click
 * performs a click and then runs pending work, and buy completes the billing flow left pending
 * with BillingClient.completePurchaseForTest. External storage is marked mounted before each test,
 * but only the tests that need it grant the write permission, so the permission tests see it
 * missing. Drawing and saving finish later, so waitUntilSaved polls until the progress dialog
 * closes before reading the single history row.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The omamori makers, from the screens that open them to the saved charm and its history. */
@RunWith(RobolectricTestRunner.class)
public class OmamoriJobsTest {

    /**
     * TestSupport's rule wraps every test; waitUntilSaved expects exactly one history row, so each
     * test must begin with none.
     */
    @Rule
    public final TestRule support = rule();

    /**
     * Application context, cached in setUp, used for the files directory, the permissions and the
     * data stores.
     */
    private Context app;

    @Before
    public void setUp() {
        app = app();
        // Mounted storage makes a saved charm also land in the external myojiOmamori folder; the
        // history test later switches the state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Each omamori menu opens the three makers, each at its how-to page; only the omamori.html link leaves it
    @Test
    public void menusOpenEachMakerAtItsHowToPage() {
        // Each starter screen has an omamoriButton that opens a list dialog whose entries 0, 1 and
        // 2 start the three makers in the order of hosts.
        Class<?>[] starters = {ItemOwnActivity.class, IneHistoryActivity.class, RankingListActivity.class, FamousResidentListActivity.class};
        Class<?>[] hosts = {SengokuOmamoriActivity.class, MyojiOmamoriActivity.class, KamonOmamoriActivity.class};
        picasso(); // the ranking rows
        for (Class<?> starter : starters) {
            Activity a = start(starter.asSubclass(Activity.class), null);
            for (int which = 0; which < 3; which++) {
                click(a.findViewById(R.id.omamoriButton));
                Intent next = pick(a, which);
                assertEquals(starter.getSimpleName(), hosts[which].getName(), next.getComponent().getClassName());
                // A menu start carries no extras, so the maker opens without a preset surname,
                // visitor or crest.
                assertNull(next.getExtras());
            }
        }
        String[] howTo = {"HowToUseSengokuOmamoriFragment", "HowToUseMyojiOmamoriFragment", "HowToUseOmamoriFragment"};
        String[] titles = {"幕末志士御守について", "名字御守について", "家紋御守について"};
        for (int i = 0; i < 3; i++) {
            // Opened plainly, each host shows its own how-to fragment first, with the matching
            // title in the action bar.
            FragmentActivity host = host(new Intent(app, hosts[i]));
            Fragment page = top(host);
            assertEquals(howTo[i], page.getClass().getSimpleName());
            assertEquals(titles[i], host.getActionBar().getTitle());
            WebView web = page.getView().findViewById(R.id.howToUseWebView);
            // A link other than omamori.html is consumed (returns true) but leaves the same page
            // showing, as the check after idle confirms.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/other.html"));
            idle();
            assertEquals(page, top(host));
        }
    }

    // A surname charm made for a resident after a paid purchase is saved and listed in the history
    @Test
    public void myojiOmamoriForAResidentIsBoughtSavedAndListed() throws Exception {
        grantStorage();
        // The single resident becomes row 0 of the resident list, which fromResidentList taps.
        MyojiBakumatsuUserData.getInstance(app, app.getAssets()).insertResident("山田", 3, "1", "1", "0");
        // Maker index 1 in the resident's maker list is the myoji maker, as the select fragment's
        // class name below confirms.
        FragmentActivity host = host(fromResidentList(1));
        Fragment select = follow(host);
        assertEquals("MyojiOmamoriSelectFragment", select.getClass().getSimpleName());
        // The surname carried by the intent is prefilled in the select page's edit field.
        assertEquals("山田", ((EditText) select.getView().findViewById(R.id.myojiKanjiEditText)).getText().toString());
        ViewGroup designs = select.getView().findViewById(R.id.linearLayout1);
        // There are eight designs. The one tapped at index 2 is stored as omamoriId 3; the other
        // makers follow the same index-plus-one rule (4 gives 5, and 1 gives 2).
        assertEquals(8, designs.getChildCount());
        click(designs.getChildAt(2));

        Fragment preview = top(host);
        assertEquals("山田", text(preview.getView(), R.id.myojiTextView));
        // The myoji maker asks a 300-yen question and bills product 11202; the sengoku maker bills
        // 11203 and the kamon maker 11201.
        buy(preview, "名字御守を作成しますか？(300円)", "11202");
        Fragment created = top(host);
        assertEquals("MyojiOmamoriCreatedFragment", created.getClass().getSimpleName());
        // After buy closes its dialog, the latest dialog is the saving spinner, which
        // waitUntilSaved watches.
        Map<String, Object> row = waitUntilSaved(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, created.getView().findViewById(R.id.textView).getVisibility());
        assertEquals("山田", row.get("namae"));
        assertEquals(3, row.get("omamoriId"));
        assertEquals("11202", row.get("productId"));
        // The charm image is written to the app's files under the name stored in the row, and one
        // copy goes to the external myojiOmamori folder.
        assertTrue(new File(app.getFilesDir(), (String) row.get("imageName")).length() > 0);
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "myojiOmamori").list().length);

        // The created page's image button returns to the select page with the surname still filled
        // in.
        click(created.getView().findViewById(R.id.omamoriImageButton));
        Fragment again = top(host);
        assertEquals("MyojiOmamoriSelectFragment", again.getClass().getSimpleName());
        assertEquals("山田", ((EditText) again.getView().findViewById(R.id.myojiKanjiEditText)).getText().toString());
        click(again.getView().findViewById(R.id.historyButton));
        ListView list = top(host).getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // The single history row's text ends with the name line for the resident.
        assertTrue(rowText(list, 0).endsWith("\n名前：山田"));
    }

    // Unpaid, no charm is made
    @Test
    public void unpaidPurchaseMakesNoOmamori() {
        grantStorage();
        FragmentActivity host = host(new Intent(app, MyojiOmamoriActivity.class));
        Fragment select = follow(host);
        ((EditText) select.getView().findViewById(R.id.myojiKanjiEditText)).setText("佐藤");
        click(((ViewGroup) select.getView().findViewById(R.id.linearLayout1)).getChildAt(0));
        Fragment preview = top(host);
        click(preview.getView().findViewById(R.id.omamoriImageButton));
        // Confirms the question, but the pending purchase is never completed by the test.
        press(AlertDialog.BUTTON_POSITIVE);
        // The latest dialog is still the question, so no completion message appeared, the preview
        // stays on top and no history row is written.
        assertEquals("名字御守を作成しますか？(300円)", message());
        assertEquals(preview, top(host));
        assertTrue(SqliteUserData.getInstance(app, app.getAssets()).getOmamoriHistory().isEmpty());
    }

    // Without storage permission the purchase waits for it (system request, or the rationale → app settings)
    @Test
    public void withoutStoragePermissionThePurchaseAsksForItFirst() {
        FragmentActivity host = host(new Intent(app, MyojiOmamoriActivity.class));
        click(((ViewGroup) follow(host).getView().findViewById(R.id.linearLayout1)).getChildAt(0));
        View buy = top(host).getView().findViewById(R.id.omamoriImageButton);
        click(buy);
        press(AlertDialog.BUTTON_POSITIVE);
        // With the permission missing, confirming requests WRITE_EXTERNAL_STORAGE instead of
        // billing, so no purchase is pending.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(BillingClient.completePurchaseForTest());

        // Once a rationale is due, the app first shows its own message; that dialog's positive
        // button opens this package's app-details settings, and billing still has not started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(buy);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ストレージへのアクセスを許可してください", message());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent next = started(host);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        assertNull(BillingClient.completePurchaseForTest());
    }

    // A Bakumatsu-hero charm with a chosen busho is bought, saved and recorded
    @Test
    public void sengokuOmamoriWithAChosenBushoIsBoughtAndSaved() throws Exception {
        grantStorage();
        Activity items = start(ItemOwnActivity.class, null);
        click(items.findViewById(R.id.omamoriButton));
        // Entry 0 of the item screen's maker list opens the sengoku maker.
        FragmentActivity host = host(pick(items, 0));
        Fragment select = follow(host);
        ViewGroup bushos = select.getView().findViewById(R.id.linearLayout2);
        // There are fifteen bushos, and 高杉晋作 is preselected. Tapping index 2 selects 坂本龍馬, and the
        // preview receives bushoId 3 (index plus one).
        assertEquals(15, bushos.getChildCount());
        TextView chosen = select.getView().findViewById(R.id.bushoTextView);
        assertEquals("選択中の幕末志士：高杉晋作", chosen.getText().toString());
        click(bushos.getChildAt(2));
        assertEquals("選択中の幕末志士：坂本龍馬", chosen.getText().toString());
        ((EditText) select.getView().findViewById(R.id.myojiKanjiEditText)).setText("坂本");
        click(((ViewGroup) select.getView().findViewById(R.id.linearLayout1)).getChildAt(4));

        Fragment preview = top(host);
        assertEquals(3, preview.getArguments().getInt("bushoId"));
        buy(preview, "幕末志士御守を作成しますか？(300円)", "11203");
        Fragment created = top(host);
        assertEquals("SengokuOmamoriCreatedFragment", created.getClass().getSimpleName());
        Map<String, Object> row = waitUntilSaved(ShadowDialog.getLatestDialog());
        assertEquals("坂本", row.get("namae"));
        assertEquals(5, row.get("omamoriId"));
        assertEquals("11203", row.get("productId"));
        assertTrue(new File(app.getFilesDir(), (String) row.get("imageName")).length() > 0);
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "myojiOmamori").list().length);

        // From the created page, the image button leads back to the sengoku select page with the
        // surname kept.
        click(created.getView().findViewById(R.id.omamoriImageButton));
        Fragment again = top(host);
        assertEquals("SengokuOmamoriSelectFragment", again.getClass().getSimpleName());
        assertEquals("坂本", ((EditText) again.getView().findViewById(R.id.myojiKanjiEditText)).getText().toString());
    }

    // From a famous visitor's detail, a visitor's charm shows their crest, without the busho list
    @Test
    public void famousVisitorsCharmUsesTheirCrestInsteadOfABusho() {
        // Visitors up to id 2 have come, so the famous list has a row at index 1 to tap.
        prefs().edit().putInt("comeFamousId", 2).commit();
        Activity list = start(FamousResidentListActivity.class, null);
        ListView lv = list.findViewById(R.id.listView);
        Map<?, ?> visitor = (Map<?, ?>) lv.getAdapter().getItem(1);
        tap(lv, 1);
        Dialog detail = ShadowDialog.getLatestDialog();
        int[] buttons = {R.id.omamoriMyojiButton, R.id.omamoriKamonButton, R.id.omamoriSengokuButton};
        Intent next = null;
        // Each of the detail dialog's three buttons starts a maker with the visitor's surname. The
        // loop keeps the last intent, the sengoku one, which also carries the visitor id.
        for (int id : buttons) {
            click(detail.findViewById(id));
            next = started(list);
            assertEquals(visitor.get("myoji"), next.getStringExtra("myojiKanji"));
        }
        assertEquals(SengokuOmamoriActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(visitor.get("id"), next.getIntExtra("comeFamousId", 0));
        Fragment select = follow(host(next));
        // With a visitor given, the busho list is hidden and the busho label is empty. The visitor
        // id passes on to the preview's arguments.
        assertEquals(View.GONE, select.getView().findViewById(R.id.linearLayout2).getVisibility());
        assertEquals("", text(select.getView(), R.id.bushoTextView));
        click(((ViewGroup) select.getView().findViewById(R.id.linearLayout1)).getChildAt(0));
        assertEquals(visitor.get("id"), top(select.getActivity()).getArguments().getInt("comeFamousId"));
    }

    // The history lists the newest charms first and copies a charm's image to the album; a lost image is reported
    @Test
    public void historyCopiesACharmToTheAlbum() throws Exception {
        SqliteUserData store = SqliteUserData.getInstance(app, app.getAssets());
        // Two rows are saved with creation times 1000 and 2000, but only kept.jpg is written to
        // the app's files. The list puts the later one, 新井, first.
        store.insertOmamoriHistory("古田", 1, "11202", "lost.jpg", 1000L);
        store.insertOmamoriHistory("新井", 2, "11203", "kept.jpg", 2000L);
        FileOutputStream out = app.openFileOutput("kept.jpg", Context.MODE_PRIVATE);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        FragmentActivity host = host(new Intent(app, MyojiOmamoriActivity.class));
        click(follow(host).getView().findViewById(R.id.historyButton));
        assertEquals("御守履歴", host.getActionBar().getTitle());
        // The history page hides menu_close in the options menu.
        Menu menu = new RoboMenu(host);
        host.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertFalse(menu.findItem(R.id.menu_close).isVisible());
        ListView list = top(host).getView().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(rowText(list, 0).endsWith("\n名前：新井"));
        assertTrue(rowText(list, 1).startsWith("作成日時："));

        // The first tap only requests the storage permission; after it is granted, the same tap
        // offers the copy dialog, and the copy fills the album folder.
        tap(list, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        tap(list, 0);
        assertEquals("画像をコピー", shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("フォトアルバムへ保存しました", shadowOf(alert()).getTitle());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "myojiOmamori").list().length);

        // Row 1 points at lost.jpg, which was never written, so the copy reports failure.
        tap(list, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("画像を保存できませんでした", message());

        // no external storage: the copy goes to the app's own files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(list, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("フォトアルバムへ保存しました", shadowOf(alert()).getTitle());
        // The files directory now holds two entries: kept.jpg and the copy made without external
        // storage.
        assertEquals(2, app.getFilesDir().list().length);
    }

    // A crest charm for a resident: a crest and a design are picked; unpaid nothing is made, paid it is saved and listed
    @Test
    public void kamonOmamoriIsMadeOnlyWhenPaid() throws Exception {
        grantStorage();
        MyojiBakumatsuUserData.getInstance(app, app.getAssets()).insertResident("山田", 3, "1", "1", "0");
        // Maker index 2 in the resident's maker list is the kamon maker.
        FragmentActivity host = host(fromResidentList(2));
        Fragment select = follow(host);
        assertEquals("KamonOmamoriSelectFragment", select.getClass().getSimpleName());
        assertEquals("家紋御守を作る", host.getActionBar().getTitle());
        assertEquals("山田", ((EditText) select.getView().findViewById(R.id.myojiKanjiEditText)).getText().toString());
        click(((ViewGroup) select.getView().findViewById(R.id.linearLayout2)).getChildAt(2));
        // Crest index 2 selects 下り藤; design index 1 becomes omamoriId 2.
        assertEquals("選択中の家紋：下り藤", text(select.getView(), R.id.bushoTextView));
        click(((ViewGroup) select.getView().findViewById(R.id.linearLayout1)).getChildAt(1));

        Fragment preview = top(host);
        assertEquals("家紋御守プレビュー", host.getActionBar().getTitle());
        // The preview shows both the crest and the charm image before any purchase.
        assertNotNull(((ImageView) preview.getView().findViewById(R.id.kamonImageView)).getDrawable());
        assertNotNull(((ImageView) preview.getView().findViewById(R.id.omamoriImageView)).getDrawable());
        click(preview.getView().findViewById(R.id.omamoriImageButton));
        // Confirming without completing the purchase leaves the preview on top and the history
        // empty, as in the unpaid test.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(preview, top(host));
        assertTrue(SqliteUserData.getInstance(app, app.getAssets()).getOmamoriHistory().isEmpty());

        buy(preview, "家紋御守を作成しますか？(300円)", "11201");
        Fragment created = top(host);
        Map<String, Object> row = waitUntilSaved(ShadowDialog.getLatestDialog());
        assertEquals("御守の画像を保存しました", text(created.getView(), R.id.textView));
        assertEquals(View.VISIBLE, created.getView().findViewById(R.id.textView).getVisibility());
        assertEquals("山田", row.get("namae"));
        assertEquals(2, row.get("omamoriId"));
        assertEquals("11201", row.get("productId"));
        assertTrue(new File(app.getFilesDir(), (String) row.get("imageName")).length() > 0);

        click(created.getView().findViewById(R.id.omamoriImageButton));
        Fragment again = top(host);
        assertEquals("KamonOmamoriSelectFragment", again.getClass().getSimpleName());
        click(again.getView().findViewById(R.id.historyButton));
        ListView list = top(host).getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertTrue(rowText(list, 0).endsWith("\n名前：山田"));

        // a given crest starts selected
        FragmentActivity given = host(new Intent(app, KamonOmamoriActivity.class).putExtra("kamonId", "4"));
        assertEquals("選択中の家紋：丸に三つ柏", text(follow(given).getView(), R.id.bushoTextView));
    }

    // ---- helpers

    private static void click(View v) {
        // Fails the test if no click listener handled the click, then runs posted work so that the
        // next page or dialog exists before the caller looks for it.
        assertTrue(v.performClick());
        idle();
    }

    private void grantStorage() {
        // Grants the permission on the application's shadow, so the app's later permission checks
        // pass.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Picks entries of the latest list dialogs in turn; returns the activity that started. */
    private static Intent pick(Activity from, int... which) {
        // Each index is chosen in the list dialog that is latest at that moment; fromResidentList
        // passes 4 and then the maker index, to choose from two dialogs in turn.
        for (int w : which) {
            choose(w);
        }
        return started(from);
    }

    /** ResidentList row 0 → 御守を作る → the given maker. */
    private Intent fromResidentList(int maker) {
        Activity list = start(ResidentListActivity.class, null);
        ListView lv = list.findViewById(R.id.listView);
        tap(lv, 0);
        Intent next = pick(list, 4, maker);
        assertEquals("山田", next.getStringExtra("myojiKanji"));
        return next;
    }

    private static FragmentActivity host(Intent intent) {
        try {
            // Resolves the intent's target class and starts it with the same intent, so the extras
            // reach the maker; an unknown class fails the test as an AssertionError.
            Class<? extends FragmentActivity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class);
            return start(c, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment top(FragmentActivity host) {
        // Each maker shows its current page as the fragment in R.id.container.
        return host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the how-to page's link to omamori.html; returns the page it opens. */
    private static Fragment follow(FragmentActivity host) {
        WebView web = top(host).getView().findViewById(R.id.howToUseWebView);
        // The return value is ignored; idle lets the fragment change run before the new page is
        // read.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/omamori.html");
        idle();
        return top(host);
    }

    /** Preview → confirm → the test pays the pending flow → 完了 → OK. */
    private static void buy(Fragment preview, String question, String sku) {
        click(preview.getView().findViewById(R.id.omamoriImageButton));
        assertEquals(question, message());
        press(AlertDialog.BUTTON_POSITIVE);
        // The purchase left pending by the confirm button is completed here, and its SKU must be
        // the maker's product.
        assertEquals(sku, BillingClient.completePurchaseForTest().getSku());
        idle();
        // The completion dialog is closed with its neutral button, which leaves the created page
        // and its progress dialog showing.
        assertEquals("御守を購入しました。", message());
        press(AlertDialog.BUTTON_NEUTRAL);
    }

    /** Waits (the maker draws for 3 s on a worker) until the "作成中" spinner is gone; returns the one history row. */
    private Map<String, Object> waitUntilSaved(Dialog progress) throws Exception {
        // The spinner must still be showing on entry. The test then polls until it closes, and
        // expects exactly one saved history row.
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());
        List<Map<String, Object>> rows = SqliteUserData.getInstance(app, app.getAssets()).getOmamoriHistory();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static String rowText(ListView list, int i) {
        // Builds the row through the adapter without a recycled view, so rows not yet laid out can
        // be read.
        View row = list.getAdapter().getView(i, null, list);
        return text(row, R.id.textView);
    }
}
