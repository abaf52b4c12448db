package net.obdefen.myojiBakumatsu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import net.obdefen.util.string.IneCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Set-up and screen driving shared by the harvest, shop, seller and charge job tests. */
final class HarvestShopSupport {

    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.prefs_name), 0);
    }

    static MyojiBakumatsuUserData user() {
        return MyojiBakumatsuUserData.getInstance(app(), app().getAssets());
    }

    static Map item(int id) {
        return MyojiBakumatsuData.getInstance(app(), app().getAssets()).getItem(id);
    }

    static int ine() {
        return IneCrypt.getInePoints(app());
    }

    /** The user DB helper is a singleton: drop it so each test gets its own app's fresh DB. */
    static void reset() throws Exception {
        Field f = MyojiBakumatsuUserData.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Destroys the screens a test started (stops the paddy timers). */
    static void finishAll() {
        for (ActivityController<?> c : STARTED) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        STARTED.clear();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
        STARTED.add(ctl);
        return ctl.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper (timers and AsyncTasks run on real threads) until ok holds, up to 5 s. */
    static void waitFor(Callable<Boolean> ok) throws Exception {
        for (int i = 0; i < 100 && !ok.call(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertTrue("timed out", ok.call());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    static void press(int which) {
        alert().getButton(which).performClick();
        idle(0);
    }

    static void choose(int index) {
        shadowOf(alert()).clickOnItem(index);
        idle(0);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String nextClass(Activity a) {
        return next(a).getComponent().getClassName();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    /** Position of the row holding item id in a shop or inventory list. */
    static int row(ListView lv, int id) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Map) lv.getAdapter().getItem(i)).get("item_id").toString().equals("" + id)) {
                return i;
            }
        }
        throw new AssertionError("no row for item " + id);
    }

    static String text(ListView lv, int pos, int viewId) {
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    static void tap(ListView lv, int pos) {
        lv.performItemClick(null, pos, pos);
        idle(0);
    }

    /** Types a count into the latest quantity dialog (item_dialog) and presses OK. */
    static void count(String n) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.numText)).setText(n);
        d.findViewById(R.id.okButton).performClick();
        idle(0);
    }

    static Map lastIneUse() {
        return (Map) user().getIneUseHistory().get(0);
    }
}
