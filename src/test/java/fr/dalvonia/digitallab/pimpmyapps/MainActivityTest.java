/*
 * Robolectric test of the launch scan. MainActivity looks up installed launcher apps through the
 * search service, puts the results in the "apps" extra for MainTabsActivity and finishes. A
 * StubServer is created before each test and stopped after it, and its searches list records the
 * terms it receives, so the test can count the lookups made on each launch.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.idleUntil;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Launches the app as the launcher does and returns the apps handed to the tabs, by name. */
    @SuppressWarnings("unchecked")
    private static Map<String, AppObject> launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The results come from background work, so the main looper is pumped until the splash has
        // started the tabs screen.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent tabs = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Map<String, AppObject> apps = new HashMap<String, AppObject>();
        for (AppObject app : (ArrayList<AppObject>) tabs.getSerializableExtra("apps")) {
            apps.put(app.mName, app);
        }
        return apps;
    }

    @Test
    public void scanMatchesTheInstalledAppsOnceEach() throws Exception {
        install("Cut the Rope", "com.zeptolab.ctr", false);
        install("Carnet de bord", "fr.example.carnet", false);
        // A system app, which must not appear in the results.
        install("Paramètres", "com.android.settings", true);

        Map<String, AppObject> apps = launch();
        String self = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // The app under test has its own launcher entry, so it is listed under its app_name next
        // to the two user apps.
        assertEquals(new HashSet<String>(Arrays.asList("Cut the Rope", "Carnet de bord", self)), apps.keySet());
        AppObject rope = apps.get("Cut the Rope");
        assertTrue(rope.isFound && rope.isPimped);
        assertEquals("ZeptoLab", new JSONObject(rope.mJsonDetails).getString("developpeur"));
        AppObject carnet = apps.get("Carnet de bord");
        // An app the search did not match is still kept, marked isPimped, with no details.
        assertTrue(!carnet.isFound && carnet.isPimped);
        assertNull(carnet.mJsonDetails);
        // Names are sent URL-encoded, so each space becomes %20.
        assertTrue(server.searches.contains("Cut%20the%20Rope"));
        // Three listed apps give exactly three searches, one lookup each.
        assertEquals(3, server.searches.size());

        server.searches.clear();
        install("Waze", "com.waze", false);
        apps = launch();
        // The second launch looks up only the newly installed app and announces it in a toast. The
        // earlier apps keep their found state.
        assertEquals("1 nouvelle(s) application(s) !", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Waze"), server.searches);
        assertTrue(apps.get("Waze").isFound);
        assertTrue(apps.get("Cut the Rope").isFound);
        assertFalse(apps.get("Carnet de bord").isFound);

        server.searches.clear();
        // With nothing new, a third launch makes no search and still returns all four apps.
        assertEquals(4, launch().size());
        assertEquals(0, server.searches.size());
    }
}
