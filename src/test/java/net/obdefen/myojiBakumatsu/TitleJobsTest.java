package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.NewGameJobsTest.await;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.awaitDialog;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.click;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.message;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.prefs;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.server;
import static net.obdefen.myojiBakumatsu.NewGameJobsTest.serverGet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.webkit.WebView;
import java.util.Map;
import java.util.UUID;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** 1.1-1.11, 1.15-1.18: タイトル画面、遊び方、このアプリについて、設定、マイページ、お問い合わせ。 */
@RunWith(RobolectricTestRunner.class)
public class TitleJobsTest {

    private static final String MARKET = "market://details?id=net.obdefen.myojiBakumatsu";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        StandInServer.get();
        TestSingletons.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    private static TopActivity top() {
        return Robolectric.buildActivity(TopActivity.class).setup().get();
    }

    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String uri(Activity a) {
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    private static int resId(Activity a, int viewId) {
        return shadowOf(((ImageButton) a.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void titleScreenShowsAppsStripAndOpensItsLinksOutside() {
        Activity a = top();
        assertEquals("幕末村を作ろう", a.getTitle().toString());
        WebView apps = a.findViewById(R.id.appsWebView);
        assertEquals("file:///android_asset/html/app/apps.html", shadowOf(apps).getLastLoadedUrl());
        assertTrue(shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, "https://app.example/a"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/a", view.getDataString());
        assertTrue(shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, (String) null));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(prefs(ctx).getLong("bootTime", 0) > 0);
    }

    @Test
    public void versionUpNoticeOpensMarket() throws Exception {
        prefs(ctx).edit().putInt("versionCode", 1).commit();
        server().setVersionUp(2, "新しい版が出ました", "");
        try {
            Activity a = top();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("新しい版が出ました", message(d));
            click(d, AlertDialog.BUTTON_NEGATIVE);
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
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(1, prefs(ctx).getInt("versionCode", 0));
            server().setVersionUp(1, "新しい版が出ました", "");
            frame = top().findViewById(R.id.topFrameLayout); // 最新版: 何も出ない
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            int children = frame.getChildCount();
            // 文言なし・画像あり: 画像のポップアップ、タップでマーケット
            server().setVersionUp(2, "", "http://127.0.0.1:" + StandInServer.PORT + "/none.png");
            Activity a = top();
            frame = a.findViewById(R.id.topFrameLayout);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(children + 1, frame.getChildCount());
            a.findViewById(R.id.popupImageButton).performClick();
            assertEquals(MARKET, uri(a));
            assertEquals(children, frame.getChildCount());
        } finally {
            server().setVersionUp(0, "", "");
        }
    }

    @Test
    public void updateBonusGives3000Ine() {
        prefs(ctx).edit().putInt("versionCode", 66).putString("myoji", "特典").commit();
        IneCrypt.setInePoints(ctx, 100);
        top();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アップデート特典", shadowOf(d).getTitle().toString());
        assertEquals("バージョンアップありがとうございます。3000稲をプレゼントいたしました！", message(d));
        assertEquals(3100, IneCrypt.getInePoints(ctx));
        assertEquals(1, prefs(ctx).getInt("versionCode", 0));
        boolean history = false;
        for (Object h : MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets()).getIneUseHistory()) {
            Map<?, ?> m = (Map<?, ?>) h;
            history |= "アップデート特典".equals(m.get("item_name")) && m.get("ine").equals(3000) && m.get("current_ine").equals(3100);
        }
        assertTrue(history);
    }

    @Test
    public void updateBonusOnlyFromVersion66OrLowerWithVillage() {
        IneCrypt.setInePoints(ctx, 100);
        prefs(ctx).edit().putInt("versionCode", 67).putString("myoji", "特典").commit();
        top();
        prefs(ctx).edit().putInt("versionCode", 0).remove("myoji").commit();
        top();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(100, IneCrypt.getInePoints(ctx));
        assertEquals(1, prefs(ctx).getInt("versionCode", 0));
    }

    @Test
    public void musicButtonTurnsMusicOffAndOn() {
        Activity a = top();
        a.findViewById(R.id.musicButton).performClick();
        assertEquals("0", prefs(ctx).getString("music", ""));
        assertEquals(R.drawable.music_off, resId(a, R.id.musicButton));
        assertEquals(BgmManager.BgmManagerState.STOPPED, BgmManager.newIntance(a).getMode());
        a.findViewById(R.id.musicButton).performClick();
        assertEquals("1", prefs(ctx).getString("music", ""));
        assertEquals(R.drawable.music_on, resId(a, R.id.musicButton));
        assertEquals(BgmManager.BgmManagerState.PLAYING, BgmManager.newIntance(a).getMode());
        assertEquals(R.drawable.music_on, resId(top(), R.id.musicButton));
    }

    @Test
    public void startGoesToRegistrationOrVillage() {
        Activity a = top();
        a.findViewById(R.id.nextButton).performClick();
        next(a, UserRegistActivity.class);
        assertFalse(a.isFinishing());
        prefs(ctx).edit().putString("uuid", "u-1").commit();
        a.findViewById(R.id.nextButton).performClick();
        next(a, VillageActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void beginnerGuideOpensAndCloses() {
        Activity a = top();
        a.findViewById(R.id.howToUseButton).performClick();
        Activity guide = Robolectric.buildActivity(HowToUseTopActivity.class, next(a, HowToUseTopActivity.class)).setup().get();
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
        Activity about = Robolectric.buildActivity(AboutActivity.class, next(a, AboutActivity.class)).setup().get();
        assertEquals("file:///android_asset/html/about.html",
                shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
        int[] buttons = {R.id.privacyButton, R.id.termsButton};
        String[] titles = {"個人情報保護に関する方針", "利用規約"};
        for (int i = 0; i < 2; i++) {
            about.findViewById(buttons[i]).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[i], shadowOf(d).getTitle().toString());
            assertFalse(shadowOf(d).isCancelableOnTouchOutside());
        }
        about.findViewById(R.id.closeButton).performClick();
        assertTrue(about.isFinishing());
    }

    private Activity settings() {
        Activity a = top();
        a.findViewById(R.id.preferenceButton).performClick();
        return Robolectric.buildActivity(PreferenceActivity.class, next(a, PreferenceActivity.class)).setup().get();
    }

    private static void row(Activity settings, int position) {
        ListView list = settings.findViewById(R.id.preferenceListView);
        list.performItemClick(null, position, position);
    }

    @Test
    public void settingsListsRowsWithVersionAndOpensRestoreGuide() {
        Activity s = settings();
        ListView list = s.findViewById(R.id.preferenceListView);
        String[] titles = {"マイページ", "データをバックアップ", "データを引き継ぐ", "データ引き継ぎ方法", "お問い合わせ", "バージョン"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
        }
        assertEquals("1.0", ((Map<?, ?>) list.getAdapter().getItem(5)).get("caption"));
        row(s, 3);
        Intent guide = next(s, HowToUseTopActivity.class);
        assertEquals("faq_restore", guide.getStringExtra("name"));
        Activity g = Robolectric.buildActivity(HowToUseTopActivity.class, guide).setup().get();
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
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お問い合わせページに移動します。よろしいですか？(ブラウザが開きます)", message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.game-inquiry.example/gameInquiryOther/main.htm?app=myojiBakumatsu&os=Android", uri(s));
    }

    /** サーバーに登録済みの村(uuid を保存)でマイページを開き、読み込みを待つ。 */
    private Activity myPage(boolean registered) throws Exception {
        String uuid = UUID.randomUUID().toString();
        if (registered) {
            assertEquals("success", serverGet("userRegist.htm", "uuid", uuid, "myoji", "頁村", "nickname", "ごんべえ",
                    "sex", "1", "spouseName", "おふく"));
        }
        prefs(ctx).edit().putString("uuid", uuid).putString("myoji", "頁村").putString("spouseName", "おふく")
                .putString("spouseKind", "2").commit();
        Activity s = settings();
        row(s, 0);
        Activity page = Robolectric.buildActivity(UserMyPageActivity.class, next(s, UserMyPageActivity.class)).setup().get();
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // 「データ取得中」が消えるまで
        return page;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myPageShowsProfileFromPrefsAndServer() throws Exception {
        Activity page = myPage(true);
        assertEquals("頁村", text(page, R.id.myojiText));
        assertEquals("おふく", text(page, R.id.spouseNameText));
        assertEquals("子沢山系", text(page, R.id.spouseKindText));
        assertEquals("ごんべえ", text(page, R.id.nicknameText));
        assertTrue(((RadioButton) page.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void myPageWithoutVillageOrServerRecord() throws Exception {
        Activity s = settings();
        row(s, 0);
        assertEquals("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(s).getNextStartedActivity());
        // uuid はあるがサーバーに記録がない: 取得失敗で欄は空のまま
        Activity page = myPage(false);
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
        AlertDialog d = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("更新完了", shadowOf(d).getTitle().toString());
        assertEquals("ユーザー情報の更新が完了しました", message(d));
        assertEquals("ごろう", prefs(ctx).getString("nickname", ""));
        assertEquals("0", prefs(ctx).getString("sex", ""));
        assertEquals("おはな", prefs(ctx).getString("spouseName", ""));
        String uuid = prefs(ctx).getString("uuid", "");
        assertTrue(serverGet("userMyPageJSON.htm", "uuid", uuid).contains("\"NICKNAME\":\"ごろう\""));
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(page.isFinishing());
    }

    @Test
    public void myPageUpdateRefusedStoresNothing() throws Exception {
        Activity page = myPage(true);
        ((EditText) page.findViewById(R.id.nicknameText)).setText("");
        page.findViewById(R.id.updateButton).performClick();
        assertEquals("ニックネームを入力してください", message(ShadowAlertDialog.getLatestAlertDialog()));
        // サーバーが断る(記録のない uuid)
        page = myPage(false);
        ((EditText) page.findViewById(R.id.nicknameText)).setText("ごろう");
        page.findViewById(R.id.updateButton).performClick();
        assertEquals("登録できませんでした。再度お試しください。", message(awaitDialog(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("", prefs(ctx).getString("nickname", ""));
        assertFalse(page.isFinishing());
    }
}
