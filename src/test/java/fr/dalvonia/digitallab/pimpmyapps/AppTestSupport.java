/*
 * Each test builds its inputs from these helpers. app gives an AppObject with a JSON details
 * string only when it is found. install registers a launcher entry with the shadow PackageManager.
 * optionsMenu and selectMenuItem drive an activity's options menu without a real window, and
 * idleUntil pumps the main looper.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: apps as the search service describes them, menus, and waiting for tasks. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static AppObject app(String name, String packageName, boolean found) throws Exception {
        AppObject app = new AppObject();
        app.mName = name;
        app.mPackageName = packageName;
        app.isFound = found;
        app.isPimped = true;
        // An unfound app keeps mJsonDetails null, which matches what MainActivityTest expects of
        // an app the search did not match.
        if (found) {
            // size is a byte count in a string, which the details screen shows as 45.2 Mo.
            app.mJsonDetails = new JSONObject().put("name", name + " iOS").put("packageName", "com.ios." + packageName)
                    .put("icon", "http://127.0.0.1:9/icon.png").put("developpeur", "Dev " + name)
                    .put("linkinstore", "https://store.example/" + packageName).put("price", "0,99 €")
                    .put("version", "2.1").put("size", "45230000").put("rating", "4.5")
                    .put("description", "Description de " + name).toString();
        }
        return app;
    }

    /** Registers an app as installed with a launcher activity, as the scan queries them. */
    static void install(String name, String packageName, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = name;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // FLAG_SYSTEM marks a system app, and MainActivityTest expects such apps to be left out of
        // the scan.
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, info);
    }

    /** The options menu as the platform builds it, through the activity's own panel callbacks. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // Preparing the menu after creating it lets the activity show or hide items according to
        // its current state, which the bookmark tests check.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static void selectMenuItem(Activity activity, int id) {
        // A fresh menu is built on every call, so the item found matches the activity's current
        // state.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(id));
    }

    /** Runs the main looper until the condition holds: background tasks deliver there. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds, and the final assert then fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
