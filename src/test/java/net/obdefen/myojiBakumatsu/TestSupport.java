package net.obdefen.myojiBakumatsu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.squareup.picasso.PicassoProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import net.obdefen.util.string.IneCrypt;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import stubserver.GameServer;

/**
 * What the tests share: a clean start (the app's process-wide singletons dropped), the screens a test
 * started (ended after it, so no screen's timer posts into a later test), waiting for background work,
 * the latest dialogs, the user DB and the game server stand-in.
 */
final class TestSupport {

    /** The registered village's family. */
    static final String MYOJI = "佐藤";
    /** VillageActivity's event clocks (prefs, ms). */
    static final String[] CLOCKS = {"lastBootTime", "bootTime", "evalDialogTime", "battleTime", "visitTime",
            "lastCommingUpTime", "startTime", "imperialTime", "godTime", "comeOverTime", "shipTime", "westSeaTime",
            "noTime", "kabukiTime", "fireworksTime", "sumoTime", "festivalTime", "movementTime", "historicalTime",
            "domainMessengerTime", "dangoTime", "wellTime", "vegetableTime", "sobaTime", "sushiTime", "fruitsTime",
            "tonoTime", "comeFamousTime"};
    /** The screens started by start() in this test. */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /** Each test class's @Rule: reset() before a test, finishAll() after it. */
    static TestRule rule() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                reset();
            }

            @Override
            protected void after() {
                finishAll();
            }
        };
    }

    /**
     * As after a restart: starts the game server stand-in (once per JVM), closes and drops the user DBs and
     * the music player (the singletons outlive a test's files) and any purchase flow left open. The master
     * data is read-only and slow to build from the assets, so it is kept.
     */
    static void reset() throws IOException {
        // Started first, so that screens which reach the server during setup find it listening.
        StandInServer.get();
        for (Class<?> c : new Class<?>[] {MyojiBakumatsuUserData.class, SqliteUserData.class}) {
            // Each helper is closed before it is dropped, so no open connection is left on a file
            // a later test deletes or replaces.
            SQLiteOpenHelper old = ReflectionHelpers.getStaticField(c, "instance");
            if (old != null) {
                old.close();
            }
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Dropped so that the next test builds a new music manager and does not reuse one bound to
        // an old screen.
        ReflectionHelpers.setStaticField(BgmManager.class, "instance", null);
        // Cleared so that completePurchaseForTest only completes a flow opened in the current
        // test.
        ReflectionHelpers.setStaticField(BillingClient.class, "pendingClient", null);
    }

    /** A new install with the player's family of two and no music (may be called again within a test). */
    static void newInstall(String myoji) throws IOException {
        reset();
        // Deleted after reset(), so no open helper still holds the file.
        app().deleteDatabase("myojiBakumatsuUser.db");
        // clear() also removes the uuid; "0" turns the music off.
        prefs().edit().clear().putString("myoji", myoji).putString("music", "0").commit();
        user().insertResident(myoji, 2, "1", "0", "1"); // 登録時の自家族(UserRegist と同じ)
    }

    /**
     * As UserRegistActivity leaves a new village (prefs, 500 稲, the family of two, the founding record), with no
     * timed event due: today's bonus paid, every event clock at now.
     */
    static void registered() throws IOException {
        reset();
        long now = System.currentTimeMillis();
        // A loginBonusDate of today marks today's bonus as already paid.
        SharedPreferences.Editor e = prefs().edit().clear()
                .putString(app().getString(R.string.uuid), UUID.randomUUID().toString())
                .putString("myoji", MYOJI).putString("nickname", "太郎").putString("sex", "0")
                .putString("spouseName", "花子").putString("spouseKind", "1").putInt("officeRank", 0)
                .putInt("loginBonusDate", today());
        for (String key : CLOCKS) {
            // Every clock set to now means no timed event is due when the village opens.
            e.putLong(key, now);
        }
        e.commit();
        // Set through IneCrypt, the same way the app reads it back.
        IneCrypt.setInePoints(app(), 500);
        user().insertResident(MYOJI, 2, "1", "0", "1");
        user().insertVillageHistory(MYOJI + "村が作られました", "1");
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

    static int ine() {
        return IneCrypt.getInePoints(app());
    }

    static int today() {
        // yyyyMMdd read as an int has eight digits with the year first, so later days compare
        // greater.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /** One int from the user DB, e.g. count("SELECT COUNT(*) FROM item WHERE item_id=?", "1"). */
    static int count(String sql, String... args) {
        Cursor c = user().getReadableDatabase().rawQuery(sql, args);
        try {
            // A query with no row gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    static int history(String kind) {
        return count("SELECT COUNT(*) FROM villageHistory WHERE history_kind=?", kind);
    }

    static Map lastIneUse() {
        return (Map) user().getIneUseHistory().get(0);
    }

    // ---- screens

    /** Starts a screen as the program does (intent null: a plain one); finishAll() ends it. */
    static <T extends Activity> T start(Class<T> c, Intent i) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, i);
        // Added before setup(), so a screen whose setup throws is still ended by finishAll().
        STARTED.add(ctl);
        return ctl.setup().get();
    }

    /** Recreates the last started screen with its saved state, as a rotation does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate() {
        // Recreates the most recent start(); it throws when nothing was started in this test.
        return (T) STARTED.get(STARTED.size() - 1).recreate().get();
    }

    /** Pauses, stops and destroys the started screens: that stops their timers, which would post into a later test. */
    static void finishAll() {
        for (ActivityController<?> c : STARTED) {
            // Errors are ignored, so one screen that fails to close does not keep the others from
            // closing or the list from being cleared.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        STARTED.clear();
    }

    /** Opens the village; its event timer is stopped (tests call update() for a tick). */
    static VillageActivity openVillage(Intent intent) {
        VillageActivity a = start(VillageActivity.class, intent);
        // The timer is cancelled so that no tick runs between a test's steps; idle() then runs
        // what setup posted.
        a.mTimer.cancel();
        idle();
        return a;
    }

    static VillageActivity openVillage() {
        return openVillage(new Intent(app(), VillageActivity.class));
    }

    /** Robolectric's runner creates no manifest providers; Picasso.get() (the ranking rows' images) needs PicassoProvider's. */
    static void picasso() {
        // The authority is the app's package followed by ".com.squareup.picasso"; it must match
        // the one Picasso looks up.
        Robolectric.setupContentProvider(PicassoProvider.class, "net.obdefen.myojiBakumatsu.com.squareup.picasso");
    }

    /** Installs another app (with a launcher activity) on the device. */
    static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity is registered before its filter, so a MAIN/LAUNCHER query finds the
        // installed app.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's work due within ms (its clock moves on). */
    static void idle(long ms) {
        // Moves the looper's clock forward by ms, so delayed posts and animations due by then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (AsyncTasks and timers run on real threads); fails after 10 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline runs on the wall clock, not on the looper's clock. The condition is checked
        // before the deadline, so a condition that holds on the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The pause gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps the screen's next button. */
    static void tapNext(Activity a) {
        click(a, R.id.nextButton);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String comments(Activity a) {
        return text(a, R.id.commentsTextView);
    }

    /** The first view under v (itself included) showing this text. */
    static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Searches depth first, children in order, and returns the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    static void tap(ListView lv, int position) {
        // No row view is passed, and the id equals the position.
        lv.performItemClick(null, position, position);
        idle();
    }

    static Intent started(Activity a) {
        // getNextStartedActivity consumes the intent, so the next call returns the following one,
        // or null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The next screen a started, asserted to be cls. */
    static Intent started(Activity a, Class<?> cls) {
        Intent i = started(a);
        String name = a.getClass().getSimpleName();
        assertNotNull("nothing started from " + name, i);
        assertEquals(name, cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Same, and a closed itself. */
    static Intent leftFor(Activity a, Class<?> cls) {
        Intent i = started(a, cls);
        assertTrue(a.getClass().getSimpleName() + " finishing", a.isFinishing());
        return i;
    }

    // ---- dialogs

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return message(alert());
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** A view's text in the latest dialog. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses a button of the latest alert and returns it. */
    static AlertDialog press(int which) {
        AlertDialog d = alert();
        press(d, which);
        return d;
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Picks an entry of the latest list dialog. */
    static void choose(int index) {
        shadowOf(alert()).clickOnItem(index);
        idle();
    }

    /** Waits for an alert showing this message and returns it. */
    static AlertDialog dialog(String message) throws Exception {
        // alert() is read again on every check, because a newer dialog can replace the latest one
        // between polls.
        waitUntil(() -> alert() != null && alert().isShowing() && message.equals(message(alert())));
        return alert();
    }

    /** Waits for an alert shown after before that is no progress spinner, and returns it. */
    static AlertDialog awaitDialog(AlertDialog before) throws Exception {
        // before is compared by identity. ProgressDialog extends AlertDialog, so spinners must be
        // skipped explicitly.
        waitUntil(() -> alert() != before && !(alert() instanceof ProgressDialog));
        return alert();
    }

    // ---- the game server stand-in

    /** The stand-in running in this JVM (for tests that change its settings); fails if another process serves. */
    static GameServer server() throws IOException {
        GameServer s = StandInServer.get();
        // A null here means the port is served by another process, whose settings this JVM cannot
        // change.
        assertNotNull("another process serves port " + StandInServer.PORT, s);
        return s;
    }

    /** GET on the stand-in's page (setting up what other players did, or checking what it got); "k", "v", ... are the query. */
    static String web(String page, String... kv) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Values are URL-encoded in UTF-8; keys are sent as given.
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
        }
        try {
            URL url = new URL("http://127.0.0.1:" + StandInServer.PORT + "/myojiBakumatsuWeb/" + page + q);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Any status other than 200 gives "" instead of failing, so callers can poll until the
            // page answers.
            if (c.getResponseCode() != 200) {
                return "";
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Another player: registered and, when population ≥ 0, with an uploaded village status. Returns the uuid. */
    static String player(String myoji, String nickname, int population, int points) {
        String uuid = UUID.randomUUID().toString();
        web("userRegist.htm", "uuid", uuid, "myoji", myoji, "nickname", nickname, "sex", "0", "spouseName", "お花");
        // A negative population registers the player only, with no village status.
        if (population >= 0) {
            web("gameStatusUpdate.htm", "uuid", uuid, "myojiKanji", myoji, "population", "" + population,
                    "myojiKinds", "3", "officialRank", "0", "itemCounts", "2", "points", "" + points,
                    "countries", "1", "satisfaction", "250", "mapSize", "5", "map", "0", "aroundCountry", "0");
        }
        return uuid;
    }

    static int userId(String uuid) {
        String json = web("userMyPageJSON.htm", "uuid", uuid);
        // Keeps the digits after "USERID":. If the key is missing, the whole JSON is left and
        // parseInt throws NumberFormatException.
        return Integer.parseInt(json.replaceAll(".*\"USERID\":(\\d+).*", "$1"));
    }
}
