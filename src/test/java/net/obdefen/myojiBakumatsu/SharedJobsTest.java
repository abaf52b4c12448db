package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.NewGameJobsTest.click;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** 0.1 シェア、0.2 名字由来アプリへの受け渡し、0.4 おすすめゲーム。 */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        StandInServer.get();
        TestSingletons.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** 他のアプリを入れる(launcher 付き)。 */
    private void install(String pkg) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String decoded(Intent i) {
        return Uri.decode(i.getDataString());
    }

    @Test
    public void shareButtonsOpenTwitterFacebookLine() throws Exception {
        Activity a = Robolectric.buildActivity(OpenCountryActivity.class).setup().get();
        a.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        a.findViewById(R.id.twitterButton).performClick();
        Intent tweet = next(a);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(decoded(tweet).replace('+', ' ').contains("【幕末村を作ろう】黒船が現れ、開国することになりました。"));
        a.findViewById(R.id.facebookButton).performClick();
        assertTrue(next(a).getDataString().startsWith("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID"));
        a.findViewById(R.id.lineButton).performClick();
        assertEquals("LINEがインストールされていません", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(null, next(a));
        install("jp.naver.line.android");
        a.findViewById(R.id.lineButton).performClick();
        Intent line = next(a);
        assertTrue(line.getDataString().startsWith("line://msg/text/"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, line.getFlags());
    }

    @Test
    public void surnameOriginAppOpensOrOffersMarket() {
        HashMap<String, Object> rankingMap = new HashMap<String, Object>();
        String[][] values = {{"userId", "2"}, {"myojiKanji", "佐藤"}, {"nickname", "たろう"}, {"population", "10"},
                {"myojiKinds", "1"}, {"officialRank", "0"}, {"itemCounts", "0"}, {"points", "500"},
                {"countries", "0"}, {"satisfaction", "0"}};
        for (String[] v : values) {
            rankingMap.put(v[0], v[1]);
        }
        Intent start = new Intent(ctx, RankingListDetailActivity.class).putExtra("rankingMap", rankingMap).putExtra("kind", 1);
        Activity a = Robolectric.buildActivity(RankingListDetailActivity.class, start).setup().get();
        a.findViewById(R.id.myojiYuraiButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.myoji_android_not_installed), shadowOf(d).getTitle().toString());
        assertEquals(ctx.getString(R.string.myoji_android_confirm_goto_market), message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.obdefen.myojiAndroid", next(a).getDataString());
        install("net.obdefen.myojiAndroid");
        a.findViewById(R.id.myojiYuraiButton).performClick();
        Intent app = next(a);
        assertEquals(new ComponentName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity"), app.getComponent());
        assertEquals("佐藤", app.getStringExtra("myojiKanji"));
        assertFalse(app.getBooleanExtra("eval", true));
    }

    @Test
    public void recommendedGamesLaunchInstalledOrFallBack() {
        VillageActivity v = Robolectric.buildActivity(VillageActivity.class).setup().get();
        v.findViewById(R.id.otherButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(v.isEvent);
        d.findViewById(R.id.yayoiButton).performClick();
        assertEquals("market://details?id=net.myojiyurai.myojiYayoi", next(v).getDataString());
        d.findViewById(R.id.sengokuButton).performClick();
        assertEquals("https://www.game-studio.example/landingpage/Sengoku1/", next(v).getDataString());
        install("net.obdefen.myojiWorld");
        d.findViewById(R.id.worldButton).performClick();
        assertEquals("net.obdefen.myojiWorld", next(v).getComponent().getPackageName());
        d.findViewById(R.id.closeButton).performClick();
        assertFalse(d.isShowing());
        assertFalse(v.isEvent);
    }
}
