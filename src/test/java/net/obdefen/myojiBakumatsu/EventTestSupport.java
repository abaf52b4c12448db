package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up for the village event screen tests: a fresh user DB and prefs, small DB probes. */
final class EventTestSupport {

    private EventTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the DB singletons (they outlive a test's files), the user DB and prefs: a new install with the player's family. */
    static void fresh() throws Exception {
        for (Class<?> c : new Class<?>[] {MyojiBakumatsuUserData.class, MyojiBakumatsuData.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) != null) {
                ((android.database.sqlite.SQLiteOpenHelper) f.get(null)).close();
            }
            f.set(null, null);
        }
        app().deleteDatabase("myojiBakumatsuUser.db");
        prefs().edit().clear().putString("myoji", "佐藤").putString("music", "0").commit();
        user().insertResident("佐藤", 2, "1", "0", "1"); // 登録時の自家族(UserRegist と同じ)
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.prefs_name), Activity.MODE_PRIVATE);
    }

    static MyojiBakumatsuUserData user() {
        return MyojiBakumatsuUserData.getInstance(app(), app().getAssets());
    }

    static MyojiBakumatsuData master() {
        return MyojiBakumatsuData.getInstance(app(), app().getAssets());
    }

    /** One int from the user DB, e.g. count("SELECT COUNT(*) FROM villageHistory WHERE history_kind=?", "32"). */
    static int count(String sql, String... args) {
        Cursor c = user().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    static int history(String kind) {
        return count("SELECT COUNT(*) FROM villageHistory WHERE history_kind=?", kind);
    }

    static void building(int itemId, int n) {
        for (int i = 0; i < n; i++) {
            user().insertBuilding(master().getItem(itemId), i, 0);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void next(Activity a) {
        click(a, R.id.nextButton);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the latest alert dialog. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The screen went back to the village and closed itself; returns the intent it sent. */
    static Intent assertBackToVillage(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getClass().getSimpleName(), VillageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(true, a.isFinishing());
        return i;
    }
}
