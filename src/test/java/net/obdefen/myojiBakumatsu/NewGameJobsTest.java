package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.obdefen.util.string.IneCrypt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.GameServer;

/** 1.12-1.14: 村の登録、伴侶の発表、ようこそ画面から最初の村へ。 */
@RunWith(RobolectricTestRunner.class)
public class NewGameJobsTest {

    private Context ctx;
    private UserRegistActivity regist;

    @Before
    public void setUp() throws Exception {
        StandInServer.get();
        TestSingletons.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** この JVM で動かしているスタンドイン(設定を変える試験用)。別プロセスがポートを使っていれば失敗する。 */
    static GameServer server() throws Exception {
        GameServer s = StandInServer.get();
        org.junit.Assert.assertNotNull("another process serves port " + StandInServer.PORT, s);
        return s;
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("myojiBakumatsu", Context.MODE_PRIVATE);
    }

    /** メインルーパーを回しながら条件が立つまで待つ(最大10秒)。 */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** before の後に出た(通信中でない)ダイアログを待つ。 */
    static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != before && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** ダイアログのボタンを押す(リスナーはメインルーパー経由で動く)。 */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** スタンドインサーバーへ直接 GET(前提の用意・結果の確認用)。 */
    static String serverGet(String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL("http://127.0.0.1:" + StandInServer.PORT + "/myojiBakumatsuWeb/" + path + q).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** タイトルの「はじめる」から登録画面を開き、入力して登録ボタンを押し、応答のダイアログを返す。 */
    private AlertDialog register(String myoji, String nickname, boolean woman, String spouseName) throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.nextButton).performClick();
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(UserRegistActivity.class.getName(), next.getComponent().getClassName());
        UserRegistActivity a = regist = Robolectric.buildActivity(UserRegistActivity.class, next).setup().get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("幕末村を作ろうとは？", shadowOf(intro).getTitle().toString());
        click(intro, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) a.findViewById(R.id.myojiText)).setText(myoji);
        ((EditText) a.findViewById(R.id.nicknameText)).setText(nickname);
        ((RadioButton) a.findViewById(woman ? R.id.radio0 : R.id.radio1)).setChecked(true);
        ((EditText) a.findViewById(R.id.spouseNameText)).setText(spouseName);
        a.findViewById(R.id.registButton).performClick();
        return awaitDialog(intro);
    }

    private int residents(String myoji) {
        return MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets()).getResident(myoji).size();
    }

    @Test
    public void registerVillageStoresItAndOpensSpouseReveal() throws Exception {
        AlertDialog done = register("登録村", "たろう", true, "はな");
        assertEquals("村登録完了", shadowOf(done).getTitle().toString());
        SharedPreferences p = prefs(ctx);
        String uuid = p.getString("uuid", "");
        assertTrue(serverGet("userMyPageJSON.htm", "uuid", uuid).contains("\"NICKNAME\":\"たろう\""));
        assertEquals("登録村", p.getString("myoji", ""));
        assertEquals("たろう", p.getString("nickname", ""));
        assertEquals("0", p.getString("sex", ""));
        assertEquals("はな", p.getString("spouseName", ""));
        assertEquals(0, p.getInt("officeRank", -1));
        assertEquals(500, IneCrypt.getInePoints(ctx));
        List<Map<String, Object>> rows = MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets()).getResident("登録村");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).get("population"));
        assertEquals("1", rows.get(0).get("own_flg"));
        boolean history = false;
        for (Object h : MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets()).getVillageHistory("1")) {
            history |= "登録村村が作られました".equals(((Map<?, ?>) h).get("message"));
        }
        assertTrue(history);

        click(done, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(GameStartActivity.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
        assertTrue(regist.isFinishing());
    }

    @Test
    public void registerWithEmptyFieldShowsItsMessageAndStoresNothing() throws Exception {
        assertEquals("村の名前は必ず入力してください", message(register("", "たろう", true, "はな")));
        assertEquals("ニックネームは必ず入力してください", message(register("空欄村", "", true, "はな")));
        assertEquals("伴侶の名前を入力してください", message(register("空欄村", "たろう", true, "")));
        assertEquals("", prefs(ctx).getString("uuid", ""));
        assertEquals(0, IneCrypt.getInePoints(ctx));
        assertEquals(0, residents("空欄村"));
    }

    @Test
    public void serverRefusingRegistrationShowsMessageAndStoresNothing() throws Exception {
        server().setRegistClosed(true);
        try {
            assertEquals("登録できませんでした。再度お試しください。", message(register("拒否村", "たろう", false, "はな")));
        } finally {
            server().setRegistClosed(false);
        }
        assertEquals("", prefs(ctx).getString("uuid", ""));
        assertEquals("", prefs(ctx).getString("myoji", ""));
        assertEquals(0, IneCrypt.getInePoints(ctx));
        assertEquals(0, residents("拒否村"));
    }

    @Test
    public void registrationPolicyDialogsCancelAndBack() throws Exception {
        UserRegistActivity a = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        String[][] buttons = {{"privacy", "個人情報保護に関する方針"}, {"terms", "利用規約"}};
        for (String[] b : buttons) {
            a.findViewById(b[0].equals("privacy") ? R.id.privacyButton : R.id.termsButton).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(b[1], shadowOf(d).getTitle().toString());
            assertFalse(shadowOf(d).isCancelableOnTouchOutside());
            click(d, AlertDialog.BUTTON_NEUTRAL);
            assertFalse(d.isShowing());
        }
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.cancelButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void spouseKindFollowsSurnameRank() throws Exception {
        // 全国順位 10000 の名字を名字表に足す(同梱の表の名字はどれも 1000 位以内で先に出てくる)
        ContentValues row = new ContentValues();
        row.put("count", "1");
        row.put("myoji_kanji", "一万位");
        row.put("rank", "10000");
        MyojiBakumatsuData master = MyojiBakumatsuData.getInstance(ctx, ctx.getAssets());
        master.getWritableDatabase().insert("myoji", null, row);
        try {
            String[][] cases = {{"佐藤", "1"}, {"一万位", "2"}, {"表外名字", "3"}};
            for (String[] c : cases) {
                prefs(ctx).edit().remove("uuid").commit();
                register(c[0], "たろう", false, "はな");
                assertEquals(c[0], c[1], prefs(ctx).getString("spouseKind", ""));
            }
        } finally {
            master.getWritableDatabase().delete("myoji", "rank=?", new String[] {"10000"});
        }
    }

    @Test
    public void spouseRevealShowsKindAndGoesOn() {
        prefs(ctx).edit().putString("myoji", "佐藤").putString("spouseKind", "2").putString("sex", "0").commit();
        GameStartActivity a = Robolectric.buildActivity(GameStartActivity.class).setup().get();
        assertEquals("佐藤さんは\n子沢山系の伴侶を得ました！", ((TextView) a.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(R.drawable.woman100, shadowOf(((ImageView) a.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.nextButton).performClick();
        assertEquals(GameStart2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        String[][] kinds = {{"1", "働き者系"}, {"3", "頭脳系"}};
        for (String[] k : kinds) {
            prefs(ctx).edit().putString("spouseKind", k[0]).commit();
            GameStartActivity b = Robolectric.buildActivity(GameStartActivity.class).setup().get();
            assertTrue(((TextView) b.findViewById(R.id.messageTextView)).getText().toString().contains(k[1]));
        }
    }

    @Test
    public void welcomePageLinkGivesBonusDialogAndOpensVillage() {
        IneCrypt.setInePoints(ctx, 500);
        GameStart2Activity a = Robolectric.buildActivity(GameStart2Activity.class).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/gameStart2.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/gameStart.html"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("幕末村を作ろう！へようこそ", shadowOf(d).getTitle().toString());
        boolean history = false;
        for (Object h : MyojiBakumatsuUserData.getInstance(ctx, ctx.getAssets()).getIneUseHistory()) {
            Map<?, ?> m = (Map<?, ?>) h;
            history |= "ダウンロード特典".equals(m.get("item_name")) && m.get("ine").equals(500) && "3".equals(m.get("ine_use_kind"));
        }
        assertTrue(history);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(VillageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
