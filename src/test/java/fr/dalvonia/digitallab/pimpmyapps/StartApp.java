/*
 * Runs the launch flow once and prints what it shows, without asserting anything. Each name from
 * the "apps" property is installed as a user app, the splash scan is awaited, and the tabs screen
 * is built from the intent the splash started. Then the splash status, any toast, each tab title
 * and each row's name, editor and price are printed as the adapter draws them.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as the launcher does, with the apps named in the
 * system property "apps" installed, and prints what the screens show. Not part of the tests:
 * run it with mvn -q test -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // Uses three names when the property is unset. Names are split on commas and trimmed, so
        // "A, B" gives A and B.
        for (String name : System.getProperty("apps", "Angry Birds,Facebook,Mon Agenda").split(",")) {
            // For example, "Mon Agenda" gets the package app.mon.agenda.
            AppTestSupport.install(name.trim(), "app." + name.trim().toLowerCase().replace(' ', '.'), false);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppTestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.textViewLoadingStatus)).getText());
        // The value is null when no toast was shown, and then the line is skipped.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        ActivityController<MainTabsActivity> tabs = Robolectric.buildActivity(MainTabsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        ActionBar bar = tabs.get().getSupportActionBar();
        ViewPager pager = (ViewPager) tabs.get().findViewById(R.id.pager);
        for (int page = 0; page < bar.getTabCount(); page++) {
            System.out.println("Tab: " + bar.getTabAt(page).getText());
            // Selecting the page makes the pager create its view before the list is read.
            pager.setCurrentItem(page);
            ListView list = (ListView) pager.getChildAt(page).findViewById(R.id.listViewAppsFragment);
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                // A null convertView makes the adapter inflate and bind each row from scratch.
                android.view.View view = list.getAdapter().getView(row, null, list);
                System.out.println("  " + ((TextView) view.findViewById(R.id.textViewAppName)).getText() + " | "
                        + ((TextView) view.findViewById(R.id.textViewEditor)).getText() + " | "
                        + ((TextView) view.findViewById(R.id.textViewPrice)).getText());
            }
        }
    }
}
