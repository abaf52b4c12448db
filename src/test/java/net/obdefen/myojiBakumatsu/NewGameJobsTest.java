/*
 * Drives the new-game path under Robolectric. The title screen's next button opens registration,
 * the form is filled and submitted, and the answer appears as a dialog; after that, the spouse
 * reveal and the welcome page lead on to the village. The helpers statically imported from
 * TestSupport (start, started, alert, press, prefs, user, ine, server) step the activities and
 * read back the saved preferences, the user data and the ine points. Failed registrations are
 * judged by what is left unstored: no uuid, zero ine and no resident row.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import java.util.List;
import java.util.Map;
import net.obdefen.util.string.IneCrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 村の登録、伴侶の発表、ようこそ画面から最初の村へ。 */
@RunWith(RobolectricTestRunner.class)
public class NewGameJobsTest {

    /**
     * Wraps every test with TestSupport's rule. The empty-field and refused tests assert no uuid
     * and zero ine afterwards, which holds only if each test begins without them.
     */
    @Rule
    public final TestRule support = rule();

    /**
     * Set by register so that a test can later check this activity starts GameStartActivity and
     * finishes.
     */
    private UserRegistActivity regist;

    /** タイトルの「はじめる」から登録画面を開き、入力して登録ボタンを押し、応答のダイアログを返す。 */
    private AlertDialog register(String myoji, String nickname, boolean woman, String spouseName) throws Exception {
        TopActivity top = start(TopActivity.class, null);
        top.findViewById(R.id.nextButton).performClick();
        UserRegistActivity a = regist = start(UserRegistActivity.class, started(top, UserRegistActivity.class));
        // The intro dialog appears on its own when registration starts, and is closed with its
        // neutral button before the form is filled.
        AlertDialog intro = alert();
        assertEquals("幕末村を作ろうとは？", shadowOf(intro).getTitle().toString());
        press(intro, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) a.findViewById(R.id.myojiText)).setText(myoji);
        ((EditText) a.findViewById(R.id.nicknameText)).setText(nickname);
        ((RadioButton) a.findViewById(woman ? R.id.radio0 : R.id.radio1)).setChecked(true);
        ((EditText) a.findViewById(R.id.spouseNameText)).setText(spouseName);
        a.findViewById(R.id.registButton).performClick();
        // The returned dialog carries the outcome: its title on success, or its message on an
        // empty field or a refusal.
        return awaitDialog(intro);
    }

    private int residents(String myoji) {
        // Counts the resident rows stored for a surname; 0 means no village was stored.
        return user().getResident(myoji).size();
    }

    @Test
    public void registerVillageStoresItAndOpensSpouseReveal() throws Exception {
        AlertDialog done = register("登録村", "たろう", true, "はな");
        assertEquals("村登録完了", shadowOf(done).getTitle().toString());
        SharedPreferences p = prefs();
        String uuid = p.getString("uuid", "");
        // The server's my-page data for the new uuid already holds the nickname, so the server has
        // recorded the village by the time the dialog shows.
        assertTrue(web("userMyPageJSON.htm", "uuid", uuid).contains("\"NICKNAME\":\"たろう\""));
        assertEquals("登録村", p.getString("myoji", ""));
        assertEquals("たろう", p.getString("nickname", ""));
        assertEquals("0", p.getString("sex", ""));
        assertEquals("はな", p.getString("spouseName", ""));
        // A new player starts at office rank 0 with 500 ine points. Their own village has
        // population 2 and own_flg "1".
        assertEquals(0, p.getInt("officeRank", -1));
        assertEquals(500, ine());
        List<Map<String, Object>> rows = user().getResident("登録村");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).get("population"));
        assertEquals("1", rows.get(0).get("own_flg"));
        boolean history = false;
        for (Object h : user().getVillageHistory("1")) {
            // Looks for the creation entry, which is the surname followed by 村が作られました, anywhere in
            // village history "1".
            history |= "登録村村が作られました".equals(((Map<?, ?>) h).get("message"));
        }
        assertTrue(history);

        // Closing the completion dialog starts the spouse reveal and finishes the registration
        // screen.
        press(done, AlertDialog.BUTTON_NEUTRAL);
        started(regist, GameStartActivity.class);
        assertTrue(regist.isFinishing());
    }

    @Test
    public void registerWithEmptyFieldShowsItsMessageAndStoresNothing() throws Exception {
        // Each empty field gives its own message. All three attempts run in one test, so the
        // checks after them show that none of them stored a uuid, points or a resident.
        assertEquals("村の名前は必ず入力してください", message(register("", "たろう", true, "はな")));
        assertEquals("ニックネームは必ず入力してください", message(register("空欄村", "", true, "はな")));
        assertEquals("伴侶の名前を入力してください", message(register("空欄村", "たろう", true, "")));
        assertEquals("", prefs().getString("uuid", ""));
        assertEquals(0, ine());
        assertEquals(0, residents("空欄村"));
    }

    @Test
    public void serverRefusingRegistrationShowsMessageAndStoresNothing() throws Exception {
        // Makes the server refuse registration; the finally block clears the flag again even if
        // the assertion throws.
        server().setRegistClosed(true);
        try {
            assertEquals("登録できませんでした。再度お試しください。", message(register("拒否村", "たろう", false, "はな")));
        } finally {
            server().setRegistClosed(false);
        }
        // A refusal must leave the local preferences untouched, as well as the ine points and the
        // residents.
        assertEquals("", prefs().getString("uuid", ""));
        assertEquals("", prefs().getString("myoji", ""));
        assertEquals(0, ine());
        assertEquals(0, residents("拒否村"));
    }

    @Test
    public void registrationPolicyDialogsCancelAndBack() throws Exception {
        UserRegistActivity a = start(UserRegistActivity.class, null);
        String[][] buttons = {{"privacy", "個人情報保護に関する方針"}, {"terms", "利用規約"}};
        for (String[] b : buttons) {
            // Maps each pair to its button. Each policy dialog ignores touches outside it and
            // closes on its neutral button.
            a.findViewById(b[0].equals("privacy") ? R.id.privacyButton : R.id.termsButton).performClick();
            AlertDialog d = alert();
            assertEquals(b[1], shadowOf(d).getTitle().toString());
            assertFalse(shadowOf(d).isCancelableOnTouchOutside());
            press(d, AlertDialog.BUTTON_NEUTRAL);
            assertFalse(d.isShowing());
        }
        // Back is ignored on this screen; only the cancel button finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.cancelButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void spouseKindFollowsSurnameRank() throws Exception {
        // 清村 is 1000th in the bundled table, 秋村 1001st: above 1000 the spouse is 子沢山系 ("2")
        String[][] cases = {{"佐藤", "1"}, {"清村", "1"}, {"秋村", "2"}, {"表外名字", "3"}};
        for (String[] c : cases) {
            // Clears uuid so that each case registers afresh within the same test.
            prefs().edit().remove("uuid").commit();
            register(c[0], "たろう", false, "はな");
            // The surname serves as the assertion message so that a failure names the case. Ranks
            // 1 and 1000 give "1", 1001 gives "2", and a surname missing from the table gives "3".
            assertEquals(c[0], c[1], prefs().getString("spouseKind", ""));
        }
    }

    @Test
    public void spouseRevealShowsKindAndGoesOn() {
        // Sets only the preferences the reveal reads. Kind "2" yields the 子沢山系 text, and sex "0"
        // yields the woman100 image.
        prefs().edit().putString("myoji", "佐藤").putString("spouseKind", "2").putString("sex", "0").commit();
        GameStartActivity a = start(GameStartActivity.class, null);
        assertEquals("佐藤さんは\n子沢山系の伴侶を得ました！", text(a, R.id.messageTextView));
        assertEquals(R.drawable.woman100, shadowOf(((ImageView) a.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        // Back is ignored here too; the next button opens GameStart2Activity and finishes this
        // screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.nextButton).performClick();
        started(a, GameStart2Activity.class);
        assertTrue(a.isFinishing());
        // The other two kinds are checked only by the type name appearing in the message.
        String[][] kinds = {{"1", "働き者系"}, {"3", "頭脳系"}};
        for (String[] k : kinds) {
            prefs().edit().putString("spouseKind", k[0]).commit();
            GameStartActivity b = start(GameStartActivity.class, null);
            assertTrue(text(b, R.id.messageTextView).contains(k[1]));
        }
    }

    @Test
    public void welcomePageLinkGivesBonusDialogAndOpensVillage() {
        IneCrypt.setInePoints(app(), 500);
        GameStart2Activity a = start(GameStart2Activity.class, null);
        WebView web = a.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/gameStart2.html", shadowOf(web).getLastLoadedUrl());
        // The app handles the gameStart.html link itself (returns true) and shows the welcome
        // dialog instead of loading the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/gameStart.html"));
        AlertDialog d = alert();
        assertEquals("幕末村を作ろう！へようこそ", shadowOf(d).getTitle().toString());
        boolean history = false;
        // A history row named ダウンロード特典, worth 500 with use kind "3", must have been recorded by
        // the time the dialog shows.
        for (Object h : user().getIneUseHistory()) {
            Map<?, ?> m = (Map<?, ?>) h;
            history |= "ダウンロード特典".equals(m.get("item_name")) && m.get("ine").equals(500) && "3".equals(m.get("ine_use_kind"));
        }
        assertTrue(history);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // The negative button opens the village and finishes the welcome screen, while back does
        // nothing.
        press(d, AlertDialog.BUTTON_NEGATIVE);
        started(a, VillageActivity.class);
        assertTrue(a.isFinishing());
    }
}
