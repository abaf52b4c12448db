package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * "Starts the program" under Robolectric and prints what the first screen shows.
 * Not matched by Surefire's default includes, so it only runs when asked for:
 *
 *   mvn -q test -Dtest=LaunchApp                          (launcher activity from the manifest)
 *   mvn -q test -Dtest=LaunchApp -Dlaunch=.VillageActivity (any activity)
 * The game server stand-in is started in-process when nothing listens on its port.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInServer.get();
        // a device creates the manifest's providers; Robolectric leaves that to the runner
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "net.obdefen.myojiBakumatsu.com.squareup.picasso");
        String name = System.getProperty("launch", "");
        Class<? extends Activity> activityClass;
        if (name.isEmpty()) {
            activityClass = launcherActivity();
        } else {
            if (name.startsWith(".")) {
                // A leading "." is completed with the application's package name, so
                // ".VillageActivity" becomes a full class name.
                name = RuntimeEnvironment.getApplication().getPackageName() + name;
            }
            // asSubclass throws if the named class is not an Activity.
            activityClass = Class.forName(name).asSubclass(Activity.class);
        }
        // The controller is closed when the block ends, after the dump.
        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass).setup().visible()) {
            Activity activity = controller.get();
            StringBuilder out = new StringBuilder();
            out.append("=== ").append(activityClass.getName())
                    .append(" | title: ").append(activity.getTitle()).append('\n');
            dump(activity.getWindow().getDecorView(), out);
            out.append("===");
            System.out.println(out);
        }
    }

    private static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no LAUNCHER activity in the manifest");
        }
        // If several activities match, the first one is used.
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /** Prints every visible TextView (Buttons included) with its id name. */
    private static void dump(View view, StringBuilder out) {
        // isShown is false for a hidden view or any view under a hidden parent, so the whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Views with no text are left out to keep the listing short.
            if (text != null && text.length() > 0) {
                out.append(String.format("  %-10s %-22s \"%s\"%n",
                        view.getClass().getSimpleName(), idName(view), text));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        // Views without an id get an empty id column.
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return "@" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }
}
