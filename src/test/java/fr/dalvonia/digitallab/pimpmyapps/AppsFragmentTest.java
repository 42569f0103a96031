/*
 * Robolectric tests of the list fragment on the compatible tab: tapping a row, the long-press
 * selection mode, and bookmarking or removing the selected apps. Setup starts the tabs screen with
 * three found apps and one unfound app, dismisses the first manual overlay, and finds the fragment
 * of the first page. The private mMode field is read by reflection to get the action mode's title
 * and menu, and to see whether the mode has ended.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.app;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.selectMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {

    private ActivityController<MainTabsActivity> controller;
    private MainTabsActivity activity;
    private AppsFragment fragment;
    private ListView list;

    @Before
    public void openCompatibleTab() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class);
        // The three found apps appear in the compatible list sorted as Agenda, Banque, Zoo, which
        // fixes the positions used below; Meteo goes to the other tab.
        i.putExtra("apps", new ArrayList<AppObject>(Arrays.asList(app("Zoo", "zoo", true),
                app("Agenda", "agenda", true), app("Banque", "banque", true), app("Meteo", "meteo", false))));
        controller = Robolectric.buildActivity(MainTabsActivity.class, i).setup();
        activity = controller.get();
        // Manual 1 is dismissed first.
        ((View) activity.getWindow().getDecorView().findViewById(R.id.noticeView).getParent()).performClick();
        // The tag is the one FragmentPagerAdapter gives a page, here item 0.
        fragment = (AppsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        list = (ListView) fragment.getView().findViewById(R.id.listViewAppsFragment);
    }

    private void longPress(int position) {
        // Calls the listener directly with a null view, using the same value for position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private ActionMode mode() throws Exception {
        Field field = AppsFragment.class.getDeclaredField("mMode");
        field.setAccessible(true);
        // null once the action mode has ended.
        return (ActionMode) field.get(fragment);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<AppObject> bookmarks() throws Exception {
        return (ArrayList<AppObject>) InternalStorage.readObject(RuntimeEnvironment.getApplication(), "bookmarks");
    }

    @Test
    public void tapOpensTheDetailsOfTheTappedApp() {
        // Position 1 is Banque.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Banque", ((AppObject) details.getSerializableExtra("app")).mName);
    }

    @Test
    public void multiSelectionBookmarksAndRemovesTheSelectedApps() throws Exception {
        // Positions 0 and 2 are Agenda and Zoo, and the stored order below follows the list.
        longPress(0);
        assertEquals("1 appli(s) sélectionnée(s)", mode().getTitle());
        // Manual 2 covers the first action mode.
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.noticeView));
        list.performItemClick(null, 2, 2);
        assertEquals("2 appli(s) sélectionnée(s)", mode().getTitle());

        mode().getMenu().performIdentifierAction(R.id.action_bookmark_list, 0);
        assertEquals("2 application(s) ajoutée(s) aux favoris", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(app("Agenda", "agenda", true), app("Zoo", "zoo", true)), bookmarks());
        // Running the bookmark action ends the action mode.
        assertNull(mode());

        // A new long press on position 2 selects only Zoo, so removing leaves Agenda alone.
        longPress(2);
        mode().getMenu().performIdentifierAction(R.id.action_remove_list, 0);
        assertEquals("1 application(s) supprimé(s) des favoris", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(app("Agenda", "agenda", true)), bookmarks());
    }

    @Test
    public void bookmarksAddedOnTheDetailsScreenSurviveTheNextAddInTheList() throws Exception {
        longPress(0);
        mode().getMenu().performIdentifierAction(R.id.action_bookmark_list, 0);
        list.performItemClick(null, 1, 1);
        // The list screen is paused while the details screen bookmarks Banque, then resumed. The
        // later add from the list must keep that Banque entry.
        controller.pause();
        AppDetailActivity details = Robolectric.buildActivity(AppDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        selectMenuItem(details, R.id.action_bookmark);
        details.finish();
        controller.resume();

        longPress(2);
        mode().getMenu().performIdentifierAction(R.id.action_bookmark_list, 0);
        // The entries are in the order they were added: Agenda from the list, Banque from the
        // details screen, Zoo from the list.
        assertEquals(Arrays.asList(app("Agenda", "agenda", true), app("Banque", "banque", true), app("Zoo", "zoo", true)),
                bookmarks());
    }

    @Test
    public void selectAllTogglesAndUncheckingTheLastEndsTheMode() throws Exception {
        longPress(1);
        // With one row checked, select all checks all three. Pressing it again unchecks them all,
        // and the mode stays open showing 0.
        mode().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3 appli(s) sélectionnée(s)", mode().getTitle());
        mode().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("0 appli(s) sélectionnée(s)", mode().getTitle());

        // The first click checks row 1 and the second unchecks it. With nothing checked, the mode
        // ends.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        assertNull(mode());
    }
}
