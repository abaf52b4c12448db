/*
 * Starts the program's activities under Robolectric and checks them through their own code. The
 * checks cover the launcher entry, background music across screen changes, footer and back
 * navigation, help pages, the village history list, and the event screens that grant items and
 * record history. setUp stores the surname 佐藤 in prefs before any activity starts, and the
 * village-detail title reflects it. Most tests click a button, then check the user database
 * through MyojiBakumatsuUserData and the next screen through started.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The program starts, and each screen the start issue added does its job through the program's code. */
@RunWith(RobolectricTestRunner.class)
public class StartAndScreensTest {

    @Rule
    public final TestRule support = rule();

    private Context ctx;
    private MyojiBakumatsuData data;
    private MyojiBakumatsuUserData user;

    @Before
    public void setUp() {
        ctx = app();
        data = master();
        user = user();
        prefs().edit().putString("myoji", "佐藤").commit();
    }

    /**
     * Reads the URL Robolectric recorded as last loaded into howToUseWebView, which shows which
     * asset page a help screen chose.
     */
    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.howToUseWebView)).getLastLoadedUrl();
    }

    /** The village history messages of one kind, oldest first. */
    private List<Object> historyOf(String kind) {
        List<Object> messages = new ArrayList<>();
        // Each row is a raw Map, and only its message column is kept, in the order
        // getVillageHistory returns.
        for (Object row : user.getVillageHistory(kind)) {
            messages.add(((Map) row).get("message"));
        }
        return messages;
    }

    @Test
    public void theLauncherIsTopActivity_andItShowsItsButtons() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // The first resolved MAIN/LAUNCHER activity of this package must be TopActivity. Its four
        // buttons must be visible and labelled after setup().visible().
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(TopActivity.class.getName(), found.get(0).activityInfo.name);
        Activity top = Robolectric.buildActivity(TopActivity.class, main).setup().visible().get();
        for (int id : new int[] {R.id.nextButton, R.id.howToUseButton, R.id.preferenceButton, R.id.aboutButton}) {
            Button button = (Button) top.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
    }

    @Test
    public void musicKeepsOneTrackAcrossAScreenChange_stopsWhenTheAppLeaves_andHonoursMusicOff() {
        // Registers a 60-second duration for the raw track's resource URI; without it,
        // ShadowMediaPlayer has no media info for that source and cannot prepare or play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + R.raw.hirogaru_kaze),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        BgmManager bgm = BgmManager.newIntance(ctx);
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
        // The private mediaPlayer field is read by reflection. Its identity shows whether the same
        // track keeps playing or a new player was created.
        MediaPlayer player = ReflectionHelpers.getField(bgm, "mediaPlayer");
        assertNotNull(player);
        assertTrue(player.isPlaying());

        // title → guide: the guide resumes before the title stops
        click(top.get(), R.id.howToUseButton);
        Intent guideIntent = started(top.get(), HowToUseTopActivity.class);
        // Pausing the old screen, setting up the new one and then stopping the old one follows
        // Android's own lifecycle order. The guide therefore starts before the title stops, and
        // the music is never left without a screen.
        top.pause();
        ActivityController<HowToUseTopActivity> guide = Robolectric.buildActivity(HowToUseTopActivity.class, guideIntent).setup();
        top.stop();
        assertSame(player, ReflectionHelpers.getField(bgm, "mediaPlayer"));
        assertTrue(player.isPlaying());

        // the guide closes back to the title: still the same track
        click(guide.get(), R.id.closeButton);
        // Returning reverses the order: the guide pauses, the title restarts and resumes, and then
        // the guide stops and is destroyed.
        guide.pause();
        top.restart().resume();
        guide.stop().destroy();
        assertSame(player, ReflectionHelpers.getField(bgm, "mediaPlayer"));
        assertTrue(player.isPlaying());

        // the app leaves: music stops
        top.pause().stop();
        assertNull(ReflectionHelpers.getField(bgm, "mediaPlayer"));
        assertEquals(BgmManager.BgmManagerState.STOPPED, bgm.getMode());

        // back again, then the title's music button turns it off, and it stays off
        top.restart().resume();
        assertNotNull(ReflectionHelpers.getField(bgm, "mediaPlayer"));
        // After the music button, the player stays null even through a full pause, stop, restart
        // and resume cycle.
        click(top.get(), R.id.musicButton);
        assertNull(ReflectionHelpers.getField(bgm, "mediaPlayer"));
        top.pause().stop().restart().resume();
        assertNull(ReflectionHelpers.getField(bgm, "mediaPlayer"));
    }

    @Test
    public void footerButtonsGoWhereTheVillagesOwnGo() {
        int[] buttons = {R.id.menuMainImageButton, R.id.menuVillageImageButton, R.id.menuRankingImageButton,
                R.id.menuChargeImageButton, R.id.menuHowToUseImageButton, R.id.menuBbsImageButton};
        Class<?>[] targets = {VillageActivity.class, VillageDetailActivity.class, RankingListActivity.class,
                ChargeActivity.class, HowToUseActivity.class, ThreadViewActivity.class};
        // A fresh detail screen is started for each button, because each click finishes the
        // screen. buttons[i] must lead to targets[i].
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = start(VillageDetailActivity.class, null);
            click(screen, buttons[i]);
            started(screen, targets[i]);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void chargeReturnsToTheVillage_orToTheAreaItCameFrom() {
        // Without an area extra, back leads to the village. With area 3, the same return goes to
        // AroundActivity and passes area 3 on.
        Activity fromVillage = start(ChargeActivity.class, null);
        click(fromVillage, R.id.backButton);
        started(fromVillage, VillageActivity.class);
        assertTrue(fromVillage.isFinishing());

        Activity fromArea = start(ChargeActivity.class, new Intent(ctx, ChargeActivity.class).putExtra("area", 3));
        fromArea.onBackPressed();
        assertEquals(3, started(fromArea, AroundActivity.class).getIntExtra("area", 0));
        assertTrue(fromArea.isFinishing());
    }

    @Test
    public void helpShowsThePageNamed_andGoesBackToWhereItCameFrom() {
        // The name extra picks the asset page: specialSeller loads html/specialSeller.html, and
        // with no extra howToUse.html loads. Back returns to the seller for the first and to the
        // village otherwise.
        Activity seller = start(HowToUseActivity.class, new Intent(ctx, HowToUseActivity.class).putExtra("name", "specialSeller"));
        assertEquals("file:///android_asset/html/specialSeller.html", loadedUrl(seller));
        click(seller, R.id.backButton);
        started(seller, SpecialSellerActivity.class);

        Activity menu = start(HowToUseActivity.class, null);
        assertEquals("file:///android_asset/html/howToUse.html", loadedUrl(menu));
        click(menu, R.id.backButton);
        started(menu, VillageActivity.class);

        // the guide from the settings: its caller stays, so closing just finishes
        Activity guide = start(HowToUseTopActivity.class, new Intent(ctx, HowToUseTopActivity.class).putExtra("name", "faq_restore"));
        assertEquals("file:///android_asset/html/faq_restore.html", loadedUrl(guide));
        click(guide, R.id.closeButton);
        assertTrue(guide.isFinishing());
        assertNull(started(guide));
    }

    @Test
    public void villageDetailListsTheVillageHistoryNewestFirst() throws Exception {
        user.insertVillageHistory("寿司屋から寿司をもらいました！", "30");
        // The pause gives the second entry a later timestamp, so the newest-first order is
        // determinate. Row 0 must then be the ええじゃないか entry.
        Thread.sleep(5);
        user.insertVillageHistory("村で「ええじゃないか」が起きました", "15");
        Activity detail = start(VillageDetailActivity.class, null);
        assertEquals("佐藤村の記録", text(detail, R.id.titleTextView));
        ListView list = (ListView) detail.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("村で「ええじゃないか」が起きました", text(row, R.id.nameTextView));
        assertFalse(text(row, R.id.dateTextView).isEmpty());
    }

    @Test
    public void kaishuGivesAToken_andTradesTenForTheReward() {
        Activity first = start(KaishuActivity.class, null);
        click(first, R.id.nextButton);
        assertEquals(1, user.getItemCount(525));
        click(first, R.id.nextButton);
        started(first, VillageActivity.class);

        // After the first visit one item 525 is owned. Eight more make nine, the next visit makes
        // ten, and the following click trades all ten for one item 238. By then three kind "32"
        // history rows are recorded.
        user.insertItem(data.getItem(525), 8);
        Activity tenth = start(KaishuActivity.class, null);
        click(tenth, R.id.nextButton);
        assertEquals(10, user.getItemCount(525));
        click(tenth, R.id.nextButton);
        assertFalse(user.isOwnedItem(525));
        assertEquals(1, user.getItemCount(238));
        assertTrue(text(tenth, R.id.commentsTextView).contains("10個と交換で"));
        assertEquals(3, user.getVillageHistory("32").size());
        click(tenth, R.id.nextButton);
        started(tenth, VillageActivity.class);
    }

    @Test
    public void sushiShopsEachBringOneSushi() {
        // Two buildings of item 420 give two of item 567, but only one history message is
        // recorded.
        user.insertBuilding(data.getItem(420), 1, 1);
        user.insertBuilding(data.getItem(420), 2, 1);
        Activity sushi = start(SushiActivity.class, null);
        click(sushi, R.id.nextButton);
        assertEquals(2, user.getItemCount(567));
        assertEquals(Arrays.asList("寿司屋から寿司をもらいました！"), historyOf("30"));
        click(sushi, R.id.nextButton);
        started(sushi, VillageActivity.class);
    }

    @Test
    public void movementRaisesSatisfaction_andRecordsIt() {
        // Four uses of item 614 bring getSatisfactionItem to 100 before the screen starts. The
        // click then records the ええじゃないか entry, raises satisfactionLevel to 1 and records that
        // rise as well.
        for (int i = 0; i < 4; i++) {
            user.insertUsedItem(data.getItem(614)); // 80
        }
        Activity movement = start(MovementActivity.class, null);
        assertEquals(100, user.getSatisfactionItem());
        click(movement, R.id.nextButton);
        assertEquals(Arrays.asList("村で「ええじゃないか」が起きました"), historyOf("15"));
        assertEquals(1, prefs().getInt("satisfactionLevel", 0));
        assertEquals(Arrays.asList("村人の満足度レベルが1に上がりました！"), historyOf("20"));
        click(movement, R.id.nextButton);
        started(movement, VillageActivity.class);
    }

    @Test
    public void restorationGrantsTheBanner_andRecordsIt() {
        Activity restoration = start(RestorationActivity.class, null);
        // One click grants one item 181 and records one kind "32" message; the next click goes to
        // the village.
        click(restoration, R.id.nextButton);
        assertEquals(1, user.getItemCount(181));
        assertEquals(Arrays.asList("王政復古の大号令が出され、錦の御旗を手に入れました！"), historyOf("32"));
        click(restoration, R.id.nextButton);
        started(restoration, VillageActivity.class);
    }

    @Test
    public void omamoriHostsShowTheirHowToWithTheExtras_andCloseFromTheMenu() {
        // Each row pairs a host activity with the how-to fragment it must put in R.id.container.
        // The extras must reach the fragment's arguments, and the menu's close item must finish
        // the host.
        Class<?>[][] hosts = {
            {MyojiOmamoriActivity.class, HowToUseMyojiOmamoriFragment.class},
            {SengokuOmamoriActivity.class, HowToUseSengokuOmamoriFragment.class},
            {KamonOmamoriActivity.class, HowToUseOmamoriFragment.class}};
        for (Class<?>[] host : hosts) {
            Intent intent = new Intent(ctx, host[0]).putExtra("myojiKanji", "坂本").putExtra("comeFamousId", 3);
            FragmentActivity activity = (FragmentActivity) start(host[0].asSubclass(Activity.class), intent);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(host[1], shown.getClass());
            assertEquals("坂本", shown.getArguments().getString("myojiKanji"));
            RoboMenu menu = new RoboMenu(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            assertNotNull(menu.findItem(R.id.menu_close));
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_close));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void kamonHowToLinksToTheKamonSelection() {
        Intent intent = new Intent(ctx, KamonOmamoriActivity.class).putExtra("myojiKanji", "坂本");
        FragmentActivity activity = start(KamonOmamoriActivity.class, intent);
        WebView page = (WebView) activity.findViewById(R.id.howToUseWebView);
        // Fakes a tap on the omamori.html link. idle runs the fragment transaction that swaps in
        // the selection fragment, whose edit text then holds the surname extra.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/html/omamori.html");
        idle();
        Fragment select = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(KamonOmamoriSelectFragment.class, select.getClass());
        assertEquals("坂本", ((EditText) activity.findViewById(R.id.myojiKanjiEditText)).getText().toString());
        // The history button then replaces the container's fragment with OmamoriHistoryFragment.
        click(activity, R.id.historyButton);
        assertEquals(OmamoriHistoryFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
