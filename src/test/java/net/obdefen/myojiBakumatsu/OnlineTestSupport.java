package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the online tests (ranking, board, backup/restore, push) against the game server stand-in. */
final class OnlineTestSupport {

    private OnlineTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in (once per JVM) and drops the user-DB singleton a former test left bound to its own files. */
    static void setUp() throws Exception {
        StandInServer.get();
        resetUserDb();
    }

    /** As after a restart: the next getInstance opens the user DB file anew. */
    static void resetUserDb() throws Exception {
        Field f = MyojiBakumatsuUserData.class.getDeclaredField("instance");
        f.setAccessible(true);
        MyojiBakumatsuUserData old = (MyojiBakumatsuUserData) f.get(null);
        if (old != null) {
            old.close();
        }
        f.set(null, null);
    }

    static MyojiBakumatsuUserData userDb() {
        return MyojiBakumatsuUserData.getInstance(app(), app().getAssets());
    }

    /** GET on the stand-in (setting up what other players did); "k", "v", ... are the query. */
    static String get(String path, String... kv) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + path + q).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    in.transferTo(out);
                }
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String web(String page, String... kv) {
        return get("/myojiBakumatsuWeb/" + page, kv);
    }

    /** Another player: registered and, when population ≥ 0, with an uploaded village status. Returns the uuid. */
    static String player(String myoji, String nickname, int population, int points) throws Exception {
        String uuid = UUID.randomUUID().toString();
        web("userRegist.htm", "uuid", uuid, "myoji", myoji, "nickname", nickname, "sex", "0", "spouseName", "お花");
        if (population >= 0) {
            web("gameStatusUpdate.htm", "uuid", uuid, "myojiKanji", myoji, "population", "" + population,
                    "myojiKinds", "3", "officialRank", "0", "itemCounts", "2", "points", "" + points,
                    "countries", "1", "satisfaction", "250", "mapSize", "5", "map", "0", "aroundCountry", "0");
        }
        return uuid;
    }

    static int userId(String uuid) throws Exception {
        String json = web("userMyPageJSON.htm", "uuid", uuid);
        return Integer.parseInt(json.replaceAll(".*\"USERID\":(\\d+).*", "$1"));
    }

    /** This device's player: the prefs registration leaves. */
    static void signIn(String uuid, String myoji) {
        app().getSharedPreferences("myojiBakumatsu", Context.MODE_PRIVATE).edit()
                .putString("uuid", uuid).putString("myoji", myoji).putString("nickname", "太郎").commit();
    }

    /** Runs main-looper work and waits (≤ 5 s) for background tasks until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for an alert dialog with this message and returns it. */
    static AlertDialog dialog(String message) throws InterruptedException {
        waitUntil(() -> message.equals(message()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row the list's own adapter draws at this position. */
    static String row(ListView list, int position, int... textIds) {
        Adapter a = list.getAdapter();
        android.view.View v = a.getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : textIds) {
            sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) v.findViewById(id)).getText());
        }
        return sb.toString();
    }
}
