/*
 * Robolectric tests of MainTabsActivity, the two-tab screen filled from the "apps" extra. They
 * cover tab titles with counts, sorting within each list, the tabs and the pager staying in step,
 * and the menu actions. Those actions send the bookmarks by mail, resync, or reopen the manual.
 * Results produced off the main thread are awaited with idleUntil.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.app;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.idleUntil;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.selectMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {

    private static MainTabsActivity start(AppObject... apps) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class);
        // A null array leaves the extra out; calling with no arguments still sends an empty list.
        if (apps != null) {
            i.putExtra("apps", new ArrayList<AppObject>(Arrays.asList(apps)));
        }
        return Robolectric.buildActivity(MainTabsActivity.class, i).setup().get();
    }

    private static String[] rows(MainTabsActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The page is selected first so its view exists before the list is read.
        pager.setCurrentItem(page);
        ListView list = (ListView) pager.getChildAt(page).findViewById(R.id.listViewAppsFragment);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            // Names come from the adapter's items, which gives the sorted order without drawing
            // any rows.
            names[i] = ((AppObject) list.getAdapter().getItem(i)).mName;
        }
        return names;
    }

    @Test
    public void tabsSplitTheAppsWithCountsAndSortEachList() throws Exception {
        MainTabsActivity activity = start(app("Zoo", "zoo", true), app("agenda", "agenda", true),
                app("Banque", "banque", true), app("Meteo", "meteo", false));
        ActionBar bar = activity.getSupportActionBar();
        // Three found apps give the plural title, and one unfound app gives the singular.
        assertEquals("3 compatibles", bar.getTabAt(0).getText());
        assertEquals("1 non compatible", bar.getTabAt(1).getText());
        // Sorting ignores case: "agenda" comes before "Banque" even though lowercase letters
        // follow capitals in code-point order.
        assertEquals(Arrays.asList("agenda", "Banque", "Zoo"), Arrays.asList(rows(activity, 0)));
        assertEquals(Arrays.asList("Meteo"), Arrays.asList(rows(activity, 1)));

        // Selecting a tab moves the pager, and moving the pager selects the matching tab.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void tabTitlesTakeTheSingularForZeroAndOne() throws Exception {
        ActionBar bar = start(app("Zoo", "zoo", true)).getSupportActionBar();
        // Both zero and one take the singular form.
        assertEquals("1 compatible", bar.getTabAt(0).getText());
        assertEquals("0 non compatible", bar.getTabAt(1).getText());
    }

    @Test
    public void splashMenuOpensTabsWithDefaultTitles() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectMenuItem(splash, R.id.action_send_results);
        Intent started = shadowOf(splash).getNextStartedActivity();
        // The splash menu passes no apps, and the tabs then show titles without counts.
        assertNull(started.getSerializableExtra("apps"));

        ActionBar bar = Robolectric.buildActivity(MainTabsActivity.class, started).setup().get().getSupportActionBar();
        assertEquals("Compatibles", bar.getTabAt(0).getText());
        assertEquals("Non compatibles", bar.getTabAt(1).getText());
    }

    @Test
    public void sendResultsMailsTheBookmarks() throws Exception {
        InternalStorage.writeObject(RuntimeEnvironment.getApplication(), "bookmarks",
                new ArrayList<AppObject>(Arrays.asList(app("Zoo", "zoo", true))));
        MainTabsActivity activity = start(app("Zoo", "zoo", true));
        selectMenuItem(activity, R.id.action_send_results);
        // The mail is prepared off the main thread, so the test waits until the chooser is
        // started.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. Its HTML body must contain the
        // bookmarked app's store name and version.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Zoo iOS") && text.contains("version 2.1"));
    }

    @Test
    public void sendResultsWarnsWhenThereIsNothingToSend() throws Exception {
        MainTabsActivity activity = start(app("Zoo", "zoo", true));
        String none = "Vous n'avez pas d'applications sauvegardées dans les favoris.";

        // An empty stored list produces the warning toast.
        InternalStorage.writeObject(activity, "bookmarks", new ArrayList<AppObject>());
        selectMenuItem(activity, R.id.action_send_results);
        idleUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        // Bytes that are not a serialized object make the read fail, which shows the generic error
        // toast. Neither this case nor the empty list starts a chooser.
        FileOutputStream corrupt = activity.openFileOutput("bookmarks", 0);
        corrupt.write("pas un objet".getBytes());
        corrupt.close();
        selectMenuItem(activity, R.id.action_send_results);
        idleUntil(() -> "Une erreur est survenue.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resyncEmptiesTheStoredAppsAndScansAgain() throws Exception {
        InternalStorage.writeObject(RuntimeEnvironment.getApplication(), "apps",
                new ArrayList<AppObject>(Arrays.asList(app("Zoo", "zoo", true))));
        MainTabsActivity activity = start(app("Zoo", "zoo", true));
        selectMenuItem(activity, R.id.action_resync);

        // Resync stores an empty list instead of deleting the file, so it still reads back with
        // size zero, and then relaunches the splash to scan again.
        assertEquals(0, ((ArrayList<?>) InternalStorage.readObject(activity, "apps")).size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualShowsOnFirstTabsScreenOnlyAndOnDemand() throws Exception {
        MainTabsActivity first = start(app("Zoo", "zoo", true));
        View notice = first.getWindow().getDecorView().findViewById(R.id.noticeView);
        assertNotNull(notice);
        // Waits for the overlay image to load, then dismisses the overlay by tapping its parent.
        idleUntil(() -> ((android.widget.ImageView) notice).getDrawable() != null);
        ((View) notice.getParent()).performClick();
        assertNull(first.getWindow().getDecorView().findViewById(R.id.noticeView));

        // A second tabs screen in the same run shows no manual on start; the menu item shows it
        // again.
        MainTabsActivity second = start(app("Zoo", "zoo", true));
        assertNull(second.getWindow().getDecorView().findViewById(R.id.noticeView));
        selectMenuItem(second, R.id.action_display_manual);
        assertNotNull(second.getWindow().getDecorView().findViewById(R.id.noticeView));
    }
}
