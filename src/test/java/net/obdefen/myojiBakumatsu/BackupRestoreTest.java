/*
 * Tests status upload and backup to the server, and restore on a new install, through the
 * TestSupport helpers for prefs, the user DB, web calls and dialogs. village() builds a known
 * state: prefs, 17 residents in two families, and 4321 稲. Each part is checked again after upload
 * or restore. Settings are driven by list position: item 1 backs up and item 2 restores.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import net.obdefen.util.string.IneCrypt;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Status upload and backup at a later start, backup and restore from the settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Rule
    public final TestRule support = rule();

    private static final String BACKUP_ASK = "他の端末へゲームを引き継ぐため、データをバックアップします。\nよろしいですか？";
    private static final String RESTORE_FAILED = "引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。";

    private String uuid;

    /** A registered village: prefs, two families (17 people) and 4321 稲. */
    private void village() throws Exception {
        uuid = player("松平", "殿", -1, 0);
        prefs().edit().putString("uuid", uuid).putString("myoji", "松平").putString("nickname", "殿")
                .putInt("officeRank", 3).putInt("mapSize", 6).putLong("lastBootTime", 1234L).commit();
        user().insertResident("佐藤", 12, "1", "0", "0");
        user().insertResident("鈴木", 5, "1", "0", "0");
        // The points go through IneCrypt so the stored form matches what the app reads. The tests
        // likewise compare through getInePoints and not the raw pref.
        IneCrypt.setInePoints(app(), 4321);
    }

    private String key() throws Exception {
        // Rebuilds the expected password from the uuid's first 8 characters followed by the
        // server's user id. Example: a uuid starting abcd1234 with user id 57 gives abcd123457.
        return uuid.substring(0, 8) + userId(uuid);
    }

    private static void settings(int item) {
        PreferenceActivity p = start(PreferenceActivity.class, null);
        ((ListView) p.findViewById(R.id.preferenceListView)).performItemClick(null, item, item);
    }

    private AlertDialog backupFromSettings() throws Exception {
        settings(1);
        // The completion dialog is looked up by its full text, key included, so a different
        // password does not match.
        press(dialog(BACKUP_ASK), DialogInterface.BUTTON_POSITIVE);
        return dialog("バックアップが完了しました。他の機種などにデータを引き継ぐには次のパスワードが必要になります。メモなどに記録し、忘れないようにしてください。\n"
                + "パスワード：" + key());
    }

    private static void restoreFromSettings(String key) throws Exception {
        settings(2);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.passwordText)).setText(key);
        d.findViewById(R.id.okButton).performClick();
    }

    // Both run from the same start once the village was visited (lastBootTime ≠ 0)
    @Test
    public void laterStartUploadsStatusAndBacksUp() throws Exception {
        village();
        prefs().edit().putInt("versionCode", 1).commit();
        start(TopActivity.class, null);
        int id = userId(uuid);
        // The upload happens after TopActivity starts, so the test polls both endpoints until
        // neither answers fail before reading them.
        waitUntil(() -> !"fail".equals(web("villageInfoJSON.htm", "userId", "" + id))
                && !"fail".equals(web("restoreJSON.htm", "key", uuid.substring(0, 8) + id)));

        JSONObject status = new JSONObject(web("villageInfoJSON.htm", "userId", "" + id));
        assertEquals("松平", status.getString("myojiKanji"));
        // population sums the two families, 12 + 5 = 17, and myojiKinds counts them, 2.
        assertEquals("17", status.getString("population"));
        assertEquals("2", status.getString("myojiKinds"));
        assertEquals("3", status.getString("officialRank"));
        assertEquals("4321", status.getString("points"));
        JSONObject backup = new JSONObject(web("restoreJSON.htm", "key", key()));
        assertEquals(uuid, backup.getString("uuid"));
        assertEquals("4321", backup.getString("inePoints"));
        assertEquals("6", backup.getString("mapSize"));
        assertEquals("1234", backup.getString("lastBootTime"));
        // A non-empty zip under userDb shows a user database archive was uploaded for this id.
        assertTrue(web("userDb/" + id + ".zip").length() > 0);
    }

    @Test
    public void manualBackupShowsKeyAndCopiesIt() throws Exception {
        village();
        press(backupFromSettings(), DialogInterface.BUTTON_NEUTRAL);
        dialog("パスワードをコピーしました。\nパスワード：" + key());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the key behind a fixed label, not the dialog's wording.
        assertEquals("幕末村引き継ぎパスワード：" + key(), clip.getText().toString());
    }

    @Test
    public void restoreOnFreshInstallBringsVillageBack() throws Exception {
        village();
        backupFromSettings();
        String key = key();
        // 新しい端末: 設定も村のDBも稲も無い
        reset();
        app().deleteDatabase("myojiBakumatsuUser.db");
        prefs().edit().clear().commit();
        // Population 0 confirms the DB is empty, so the 17 checked later can only come from the
        // backup.
        assertEquals(0, user().getPopulation());

        restoreFromSettings(key);
        dialog("データの引き継ぎが完了しました。一旦アプリを終了しますので、再度起動してください。");
        reset(); // OK で終了した後の再起動
        // Both resident rows, with 17 people in total, every pref village() set, and the 稲 must
        // all come back.
        assertEquals(17, user().getPopulation());
        assertEquals(2, user().getResident().size());
        assertEquals(uuid, prefs().getString("uuid", ""));
        assertEquals("松平", prefs().getString("myoji", ""));
        assertEquals(3, prefs().getInt("officeRank", 0));
        assertEquals(6, prefs().getInt("mapSize", 0));
        assertEquals(1234L, prefs().getLong("lastBootTime", 0));
        assertEquals(4321, IneCrypt.getInePoints(app()));
    }

    @Test
    public void wrongRestoreKeyKeepsThisVillage() throws Exception {
        village();
        // A key the server doesn't know must leave the village as it was: population, uuid and 稲
        // are checked after a restart.
        restoreFromSettings("nosuchkey");
        dialog(RESTORE_FAILED);
        reset();
        assertEquals(17, user().getPopulation());
        assertEquals(uuid, prefs().getString("uuid", ""));
        assertEquals(4321, IneCrypt.getInePoints(app()));
    }

    @Test
    public void backupNeedsAVillageTheServerKnows() throws Exception {
        // Before any village exists, item 1 shows the no-village message instead of the backup
        // confirmation.
        settings(1);
        dialog("まだ村が作られていません");

        prefs().edit().putString("uuid", "unknown-player-uuid").commit(); // the server answers fail → userId 0
        settings(1);
        press(dialog(BACKUP_ASK), DialogInterface.BUTTON_POSITIVE);
        dialog("バックアップが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。");
    }
}
