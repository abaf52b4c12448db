/*
 * Checks the screens that hand off to other apps: the opening-country share buttons, the ranking
 * detail's surname-origin button and the village's recommended-games dialog. Each test clicks a
 * view and reads the last started intent. Installing a package partway through turns a
 * not-installed fallback into a direct launch.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** シェア、名字由来アプリへの受け渡し、おすすめゲーム。 */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {

    @Rule
    public final TestRule support = rule();

    /**
     * Uri.decode undoes percent escapes but leaves '+' as it is, which is why the caller still
     * turns '+' into spaces before matching the text.
     */
    private static String decoded(Intent i) {
        return Uri.decode(i.getDataString());
    }

    @Test
    public void shareButtonsOpenTwitterFacebookLine() throws Exception {
        Activity a = start(OpenCountryActivity.class, null);
        // Next reveals the table of share buttons; the buttons are clicked only after it is
        // visible.
        a.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        a.findViewById(R.id.twitterButton).performClick();
        Intent tweet = started(a);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(decoded(tweet).replace('+', ' ').contains("【幕末村を作ろう】黒船が現れ、開国することになりました。"));
        a.findViewById(R.id.facebookButton).performClick();
        assertTrue(started(a).getDataString().startsWith("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID"));
        a.findViewById(R.id.lineButton).performClick();
        // Without the line package installed, the button only shows a message and starts nothing.
        // Once the package is installed, it opens a line scheme URI with exactly NEW_TASK and
        // MULTIPLE_TASK set.
        assertEquals("LINEがインストールされていません", message());
        assertEquals(null, started(a));
        install("jp.naver.line.android");
        a.findViewById(R.id.lineButton).performClick();
        Intent line = started(a);
        assertTrue(line.getDataString().startsWith("line://msg/text/"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, line.getFlags());
    }

    @Test
    public void surnameOriginAppOpensOrOffersMarket() {
        // The detail screen reads the ranking entry from this map, with every value a string, and
        // takes kind 1. The surname-origin button hands on the entry's myojiKanji, 佐藤.
        HashMap<String, Object> rankingMap = new HashMap<String, Object>();
        String[][] values = {{"userId", "2"}, {"myojiKanji", "佐藤"}, {"nickname", "たろう"}, {"population", "10"},
                {"myojiKinds", "1"}, {"officialRank", "0"}, {"itemCounts", "0"}, {"points", "500"},
                {"countries", "0"}, {"satisfaction", "0"}};
        for (String[] v : values) {
            rankingMap.put(v[0], v[1]);
        }
        Intent detail = new Intent(app(), RankingListDetailActivity.class).putExtra("rankingMap", rankingMap).putExtra("kind", 1);
        Activity a = start(RankingListDetailActivity.class, detail);
        a.findViewById(R.id.myojiYuraiButton).performClick();
        AlertDialog d = alert();
        assertEquals(app().getString(R.string.myoji_android_not_installed), shadowOf(d).getTitle().toString());
        assertEquals(app().getString(R.string.myoji_android_confirm_goto_market), message(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.obdefen.myojiAndroid", started(a).getDataString());
        install("net.obdefen.myojiAndroid");
        a.findViewById(R.id.myojiYuraiButton).performClick();
        Intent app = started(a);
        assertEquals(new ComponentName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity"), app.getComponent());
        assertEquals("佐藤", app.getStringExtra("myojiKanji"));
        // eval defaults to true in this read, so false means the screen set it explicitly.
        assertFalse(app.getBooleanExtra("eval", true));
    }

    @Test
    public void recommendedGamesLaunchInstalledOrFallBack() {
        VillageActivity v = start(VillageActivity.class, null);
        // The dialog sets isEvent while it is shown and clears it on close. A game that is not
        // installed falls back to its market page or a web page, while an installed one is
        // launched by its package.
        v.findViewById(R.id.otherButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(v.isEvent);
        d.findViewById(R.id.yayoiButton).performClick();
        assertEquals("market://details?id=net.myojiyurai.myojiYayoi", started(v).getDataString());
        d.findViewById(R.id.sengokuButton).performClick();
        assertEquals("https://www.game-studio.example/landingpage/Sengoku1/", started(v).getDataString());
        install("net.obdefen.myojiWorld");
        d.findViewById(R.id.worldButton).performClick();
        assertEquals("net.obdefen.myojiWorld", started(v).getComponent().getPackageName());
        d.findViewById(R.id.closeButton).performClick();
        assertFalse(d.isShowing());
        assertFalse(v.isEvent);
    }
}
