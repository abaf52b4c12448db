package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.webkit.WebView;
import java.util.Map;
import java.util.UUID;
import net.obdefen.util.string.IneCrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** タイトル画面、遊び方、このアプリについて、設定、マイページ、お問い合わせ。 */
@RunWith(RobolectricTestRunner.class)
public class TitleJobsTest {

    /**
     * The rule runs reset() before each test and finishAll() after it, so no earlier test's DB
     * helpers or screen timers carry over into this one.
     */
    @Rule
    public final TestRule support = rule();

    /**
     * The store page that both the version-up alert and the popup image open; it is compared with
     * the data URI of the intent the screen started.
     */
    private static final String MARKET = "market://details?id=net.obdefen.myojiBakumatsu";

    private static TopActivity top() {
        // Each call adds another controller to STARTED and runs the title screen's startup checks
        // again (version-up notice, update bonus, storing versionCode); tests rely on this when
        // they call top() more than once.
        return start(TopActivity.class, null);
    }

    private static String uri(Activity a) {
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // intent or null.
        return started(a).getDataString();
    }

    private static int resId(Activity a, int viewId) {
        // The resource id the button's drawable was created from, so the music on/off icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) a.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void titleScreenShowsAppsStripAndOpensItsLinksOutside() {
        Activity a = top();
        assertEquals("幕末村を作ろう", a.getTitle().toString());
        WebView apps = a.findViewById(R.id.appsWebView);
        assertEquals("file:///android_asset/html/app/apps.html", shadowOf(apps).getLastLoadedUrl());
        // true means the WebView does not load the link itself; the next lines show the link went
        // out as an ACTION_VIEW intent.
        assertTrue(shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, "https://app.example/a"));
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/a", view.getDataString());
        // A null URL is still claimed (true) but starts nothing, which is why started(a) is null
        // next.
        assertTrue(shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, (String) null));
        assertNull(started(a));
        // Startup writes bootTime even though no village exists.
        assertTrue(prefs().getLong("bootTime", 0) > 0);
    }

    @Test
    public void versionUpNoticeOpensMarket() throws Exception {
        // A stored 1 matches the installed version (later asserts show startup stores 1), so the
        // server's 2 counts as newer and the notice shows.
        prefs().edit().putInt("versionCode", 1).commit();
        server().setVersionUp(2, "新しい版が出ました", "");
        try {
            Activity a = top();
            AlertDialog d = alert();
            assertEquals("新しい版が出ました", message(d));
            // The negative button is the one that opens the store here.
            press(d, AlertDialog.BUTTON_NEGATIVE);
            assertEquals(MARKET, uri(a));
        } finally {
            server().setVersionUp(0, "", "");
        }
    }

    @Test
    public void versionUpOnlyWhenStoredVersionMatchesAndServerHasNewer() throws Exception {
        FrameLayout frame;
        try {
            server().setVersionUp(2, "新しい版が出ました", "");
            top(); // 保存した versionCode(0) ≠ 入っている版(1): 告知は見ない
            assertNull(alert());
            // Startup replaces the stored code with the installed one even when no notice was
            // shown, which sets up the next step.
            assertEquals(1, prefs().getInt("versionCode", 0));
            server().setVersionUp(1, "新しい版が出ました", "");
            // Stored 1 and server 1 are equal, so no notice and no popup.
            frame = top().findViewById(R.id.topFrameLayout); // 最新版: 何も出ない
            assertNull(alert());
            // Baseline child count; the image popup shows up as exactly one extra child of the
            // frame, not as an alert.
            int children = frame.getChildCount();
            // 文言なし・画像あり: 画像のポップアップ、タップでマーケット
            server().setVersionUp(2, "", "http://127.0.0.1:" + StandInServer.PORT + "/none.png");
            Activity a = top();
            frame = a.findViewById(R.id.topFrameLayout);
            assertNull(alert());
            assertEquals(children + 1, frame.getChildCount());
            a.findViewById(R.id.popupImageButton).performClick();
            assertEquals(MARKET, uri(a));
            // Tapping the popup removes it again, back to the baseline count.
            assertEquals(children, frame.getChildCount());
        } finally {
            server().setVersionUp(0, "", "");
        }
    }

    @Test
    public void updateBonusGives3000Ine() {
        // 66 is the highest stored version that still gets the bonus, and a stored myoji marks an
        // existing village.
        prefs().edit().putInt("versionCode", 66).putString("myoji", "特典").commit();
        IneCrypt.setInePoints(app(), 100);
        top();
        AlertDialog d = alert();
        assertEquals("アップデート特典", shadowOf(d).getTitle().toString());
        assertEquals("バージョンアップありがとうございます。3000稲をプレゼントいたしました！", message(d));
        // 100 + 3000 = 3100.
        assertEquals(3100, ine());
        // The stored version becomes 1, so the bonus is not paid again on the next start.
        assertEquals(1, prefs().getInt("versionCode", 0));
        boolean history = false;
        for (Object h : user().getIneUseHistory()) {
            Map<?, ?> m = (Map<?, ?>) h;
            // Looks for the bonus row; equals(3000) compares with an Integer, so the ine values
            // must come back as Integer to match.
            history |= "アップデート特典".equals(m.get("item_name")) && m.get("ine").equals(3000) && m.get("current_ine").equals(3100);
        }
        assertTrue(history);
    }

    @Test
    public void updateBonusOnlyFromVersion66OrLowerWithVillage() {
        IneCrypt.setInePoints(app(), 100);
        // 67 is above the bonus bound, so no bonus.
        prefs().edit().putInt("versionCode", 67).putString("myoji", "特典").commit();
        top();
        // 0 is within the bound, but with myoji removed there is no village, so no bonus either.
        prefs().edit().putInt("versionCode", 0).remove("myoji").commit();
        top();
        // Neither start showed an alert, and the balance is still 100.
        assertNull(alert());
        assertEquals(100, ine());
        assertEquals(1, prefs().getInt("versionCode", 0));
    }

    @Test
    public void musicButtonTurnsMusicOffAndOn() {
        Activity a = top();
        a.findViewById(R.id.musicButton).performClick();
        assertEquals("0", prefs().getString("music", ""));
        assertEquals(R.drawable.music_off, resId(a, R.id.musicButton));
        // The music manager's mode follows each press: STOPPED after off, PLAYING after on.
        assertEquals(BgmManager.BgmManagerState.STOPPED, BgmManager.newIntance(a).getMode());
        a.findViewById(R.id.musicButton).performClick();
        assertEquals("1", prefs().getString("music", ""));
        assertEquals(R.drawable.music_on, resId(a, R.id.musicButton));
        assertEquals(BgmManager.BgmManagerState.PLAYING, BgmManager.newIntance(a).getMode());
        // A new title screen reads the stored "1" and shows the on icon.
        assertEquals(R.drawable.music_on, resId(top(), R.id.musicButton));
    }

    @Test
    public void startGoesToRegistrationOrVillage() {
        Activity a = top();
        a.findViewById(R.id.nextButton).performClick();
        started(a, UserRegistActivity.class);
        // With no uuid in prefs the title opens registration and stays open; once a uuid is stored
        // it opens the village and finishes itself.
        assertFalse(a.isFinishing());
        prefs().edit().putString("uuid", "u-1").commit();
        a.findViewById(R.id.nextButton).performClick();
        started(a, VillageActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void beginnerGuideOpensAndCloses() {
        Activity a = top();
        a.findViewById(R.id.howToUseButton).performClick();
        Activity guide = start(HowToUseTopActivity.class, started(a, HowToUseTopActivity.class));
        assertEquals("file:///android_asset/html/howToUseTop.html",
                shadowOf((WebView) guide.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());
        guide.findViewById(R.id.closeButton).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aboutPageShowsPolicyDialogsAndCloses() {
        Activity a = top();
        a.findViewById(R.id.aboutButton).performClick();
        Activity about = start(AboutActivity.class, started(a, AboutActivity.class));
        assertEquals("file:///android_asset/html/about.html",
                shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
        int[] buttons = {R.id.privacyButton, R.id.termsButton};
        String[] titles = {"個人情報保護に関する方針", "利用規約"};
        for (int i = 0; i < 2; i++) {
            about.findViewById(buttons[i]).performClick();
            // Each policy button opens a titled alert that touching outside does not close.
            AlertDialog d = alert();
            assertEquals(titles[i], shadowOf(d).getTitle().toString());
            assertFalse(shadowOf(d).isCancelableOnTouchOutside());
        }
        about.findViewById(R.id.closeButton).performClick();
        assertTrue(about.isFinishing());
    }

    private Activity settings() {
        Activity a = top();
        a.findViewById(R.id.preferenceButton).performClick();
        return start(PreferenceActivity.class, started(a, PreferenceActivity.class));
    }

    private static void row(Activity settings, int position) {
        // Clicks a row by position with no idle(), so only what the click does at once can be
        // seen.
        ListView list = settings.findViewById(R.id.preferenceListView);
        list.performItemClick(null, position, position);
    }

    @Test
    public void settingsListsRowsWithVersionAndOpensRestoreGuide() {
        Activity s = settings();
        ListView list = s.findViewById(R.id.preferenceListView);
        // This order fixes the positions row() is called with: 0 my page, 3 restore guide, 4
        // contact.
        String[] titles = {"マイページ", "データをバックアップ", "データを引き継ぐ", "データ引き継ぎ方法", "お問い合わせ", "バージョン"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
        }
        assertEquals("1.0", ((Map<?, ?>) list.getAdapter().getItem(5)).get("caption"));
        row(s, 3);
        Intent guide = started(s, HowToUseTopActivity.class);
        // The guide screen takes a page name in the "name" extra; the next assert shows it loads
        // html/faq_restore.html for it.
        assertEquals("faq_restore", guide.getStringExtra("name"));
        Activity g = start(HowToUseTopActivity.class, guide);
        assertEquals("file:///android_asset/html/faq_restore.html",
                shadowOf((WebView) g.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());
        assertFalse(s.isFinishing());
        s.findViewById(R.id.closeButton).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void contactPageOpensAfterConfirm() {
        Activity s = settings();
        row(s, 4);
        AlertDialog d = alert();
        assertEquals("お問い合わせページに移動します。よろしいですか？(ブラウザが開きます)", message(d));
        // The positive button starts a view intent for the inquiry page, with the app and os as
        // query parameters.
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.game-inquiry.example/gameInquiryOther/main.htm?app=myojiBakumatsu&os=Android", uri(s));
    }

    /** サーバーに登録済みの村(uuid を保存)でマイページを開き、読み込みを待つ。 */
    private Activity myPage(boolean registered) throws Exception {
        // A new uuid on each call, so each page has its own server record, or none.
        String uuid = UUID.randomUUID().toString();
        if (registered) {
            assertEquals("success", web("userRegist.htm", "uuid", uuid, "myoji", "頁村", "nickname", "ごんべえ",
                    "sex", "1", "spouseName", "おふく"));
        }
        // spouseKind "2" is what the profile test reads back as 子沢山系.
        prefs().edit().putString("uuid", uuid).putString("myoji", "頁村").putString("spouseName", "おふく")
                .putString("spouseKind", "2").commit();
        Activity s = settings();
        row(s, 0);
        Activity page = start(UserMyPageActivity.class, started(s, UserMyPageActivity.class));
        // The "loading" alert must already be the latest alert here, or alert() is null when the
        // condition is checked.
        waitUntil(() -> !alert().isShowing()); // 「データ取得中」が消えるまで
        return page;
    }

    @Test
    public void myPageShowsProfileFromPrefsAndServer() throws Exception {
        Activity page = myPage(true);
        assertEquals("頁村", text(page, R.id.myojiText));
        assertEquals("おふく", text(page, R.id.spouseNameText));
        // Myoji and spouse come from prefs, while the nickname and radio1 (sex "1" at
        // registration) come from the server record.
        assertEquals("子沢山系", text(page, R.id.spouseKindText));
        assertEquals("ごんべえ", text(page, R.id.nicknameText));
        assertTrue(((RadioButton) page.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void myPageWithoutVillageOrServerRecord() throws Exception {
        Activity s = settings();
        row(s, 0);
        // With no uuid, the my page row shows this alert and starts no screen.
        assertEquals("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。",
                message());
        assertNull(started(s));
        // uuid はあるがサーバーに記録がない: 取得失敗で欄は空のまま
        Activity page = myPage(false);
        // The server has no record, so the nickname stays empty, while the fields read from prefs
        // still show.
        assertEquals("", text(page, R.id.nicknameText));
        assertEquals("頁村", text(page, R.id.myojiText));
    }

    @Test
    public void myPageUpdateStoresProfileAndCloses() throws Exception {
        Activity page = myPage(true);
        ((EditText) page.findViewById(R.id.nicknameText)).setText("ごろう");
        ((RadioButton) page.findViewById(R.id.radio0)).setChecked(true);
        ((EditText) page.findViewById(R.id.spouseNameText)).setText("おはな");
        page.findViewById(R.id.updateButton).performClick();
        // Passing the current alert makes the wait skip past the progress spinner to the result
        // alert.
        AlertDialog d = awaitDialog(alert());
        assertEquals("更新完了", shadowOf(d).getTitle().toString());
        assertEquals("ユーザー情報の更新が完了しました", message(d));
        assertEquals("ごろう", prefs().getString("nickname", ""));
        assertEquals("0", prefs().getString("sex", ""));
        assertEquals("おはな", prefs().getString("spouseName", ""));
        String uuid = prefs().getString("uuid", "");
        // The server record now holds the new nickname too.
        assertTrue(web("userMyPageJSON.htm", "uuid", uuid).contains("\"NICKNAME\":\"ごろう\""));
        // The neutral button on the result alert closes the page.
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(page.isFinishing());
    }

    @Test
    public void myPageUpdateRefusedStoresNothing() throws Exception {
        Activity page = myPage(true);
        ((EditText) page.findViewById(R.id.nicknameText)).setText("");
        page.findViewById(R.id.updateButton).performClick();
        // An empty nickname is refused with an alert.
        assertEquals("ニックネームを入力してください", message());
        // サーバーが断る(記録のない uuid)
        page = myPage(false);
        ((EditText) page.findViewById(R.id.nicknameText)).setText("ごろう");
        page.findViewById(R.id.updateButton).performClick();
        // The server rejects an unknown uuid, the pref nickname stays empty, and the page stays
        // open.
        assertEquals("登録できませんでした。再度お試しください。", message(awaitDialog(alert())));
        assertEquals("", prefs().getString("nickname", ""));
        assertFalse(page.isFinishing());
    }
}
