package net.obdefen.myojiBakumatsu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.obdefen.util.string.IneCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A registered village for the village hub tests (VillageActivity), and small probes. */
final class VillageTestSupport {

    static final String MYOJI = "佐藤";
    /** VillageActivity's event clocks (prefs, ms). */
    static final String[] CLOCKS = {"lastBootTime", "bootTime", "evalDialogTime", "battleTime", "visitTime",
            "lastCommingUpTime", "startTime", "imperialTime", "godTime", "comeOverTime", "shipTime", "westSeaTime",
            "noTime", "kabukiTime", "fireworksTime", "sumoTime", "festivalTime", "movementTime", "historicalTime",
            "domainMessengerTime", "dangoTime", "wellTime", "vegetableTime", "sobaTime", "sushiTime", "fruitsTime",
            "tonoTime", "comeFamousTime"};

    private VillageTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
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

    static int today() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /**
     * As UserRegistActivity leaves a new village (prefs, 500 稲, the family of two, the founding record), with no
     * timed event due: today's bonus paid, every event clock at now.
     */
    static void registered() throws Exception {
        for (Class<?> c : new Class<?>[] {MyojiBakumatsuUserData.class, MyojiBakumatsuData.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null); // the singletons outlive a test's files
        }
        StandInServer.get();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor e = prefs().edit().clear()
                .putString(app().getString(R.string.uuid), UUID.randomUUID().toString())
                .putString("myoji", MYOJI).putString("nickname", "太郎").putString("sex", "0")
                .putString("spouseName", "花子").putString("spouseKind", "1").putInt("officeRank", 0)
                .putInt("loginBonusDate", today());
        for (String key : CLOCKS) {
            e.putLong(key, now);
        }
        e.commit();
        IneCrypt.setInePoints(app(), 500);
        user().insertResident(MYOJI, 2, "1", "0", "1");
        user().insertVillageHistory(MYOJI + "村が作られました", "1");
    }

    /** Opens the village as the program does; its timer is stopped (tests call update() for a tick). */
    static VillageActivity open(Intent intent) {
        VillageActivity a = Robolectric.buildActivity(VillageActivity.class, intent).setup().get();
        a.mTimer.cancel();
        idle();
        return a;
    }

    static VillageActivity open() {
        return open(new Intent(app(), VillageActivity.class));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work), at most ~5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Taps the map cell (x, y) where the village's own hit test places it. */
    static void tap(VillageActivity a, int x, int y) {
        float d = a.getResources().getDisplayMetrics().density;
        int m = a.mapSize;
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                (32 * m + 32 * x - 32 * y) * d, (48 + 16 * x + 16 * y) * d, 0);
        a.villageView.dispatchTouchEvent(ev);
        idle();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button of the latest alert and returns it. */
    static AlertDialog press(int which) {
        AlertDialog d = alert();
        d.getButton(which).performClick();
        idle();
        return d;
    }

    static int count(String sql, String... args) {
        Cursor c = user().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
