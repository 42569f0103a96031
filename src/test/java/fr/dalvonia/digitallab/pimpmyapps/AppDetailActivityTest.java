/*
 * Robolectric tests of AppDetailActivity. Each test starts it with an AppObject in the "app" extra
 * and checks the displayed store details, the manual overlay and the bookmark menu. Bookmarks are
 * read back directly from InternalStorage under "bookmarks", so the tests check what was saved,
 * not only what is displayed. The options menu is rebuilt through AppTestSupport after each action
 * to see whether the add item or the remove item is offered.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.app;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.optionsMenu;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.selectMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    private static AppDetailActivity start(AppObject app) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        i.putExtra("app", app);
        // setup() runs create, start, post-create, resume and visible, so the views and the action
        // bar are ready when the activity is returned.
        return Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
    }

    private static String text(AppDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<AppObject> bookmarks() throws Exception {
        return (ArrayList<AppObject>) InternalStorage.readObject(RuntimeEnvironment.getApplication(), "bookmarks");
    }

    @Test
    public void showsTheStoreDetails() throws Exception {
        // Fixes the default locale so the size in the info line is formatted with a dot, as in
        // 45.2 Mo.
        Locale.setDefault(Locale.US);
        AppDetailActivity activity = start(app("Zoo", "zoo", true));

        assertEquals("Zoo iOS", text(activity, R.id.textViewAppName));
        // The name must carry a link span over its first seven characters, "Zoo iOS", whose URL is
        // the linkinstore value.
        URLSpan[] link = ((Spanned) ((TextView) activity.findViewById(R.id.textViewAppName)).getText())
                .getSpans(0, 7, URLSpan.class);
        assertEquals("https://store.example/zoo", link[0].getURL());
        assertEquals("0,99 €", text(activity, R.id.textViewDetailAppPrice));
        assertEquals("par Dev Zoo", text(activity, R.id.textViewEditorName));
        // The size arrives in bytes and is shown in Mo: 45230000 becomes 45.2.
        assertEquals("Note : 4.5/5 Version : 2.1 Taille : 45.2 Mo", text(activity, R.id.textViewAppInfos));
        assertEquals("Description de Zoo", text(activity, R.id.textViewAppDescription));
        assertEquals("Zoo iOS sur l'App Store", activity.getSupportActionBar().getTitle());
        // Manual 3 covers the first details screen.
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.noticeView));
    }

    @Test
    public void detailsWithoutIconAndOfThreeGigabytesStillShow() throws Exception {
        Locale.setDefault(Locale.US);
        AppObject big = app("Zoo", "zoo", true);
        JSONObject details = new JSONObject(big.mJsonDetails).put("size", "3000000000");
        // Without an icon key, the screen must still show every text field.
        details.remove("icon");
        big.mJsonDetails = details.toString();
        AppDetailActivity activity = start(big);

        // 3000000000 is larger than Integer.MAX_VALUE, so this checks that the size is read
        // without overflow; it is shown as 3000 Mo.
        assertEquals("Note : 4.5/5 Version : 2.1 Taille : 3000 Mo", text(activity, R.id.textViewAppInfos));
        assertEquals("Description de Zoo", text(activity, R.id.textViewAppDescription));
    }

    @Test
    public void bookmarkAddsThenRemovesAndSwitchesTheMenu() throws Exception {
        AppDetailActivity activity = start(app("Zoo", "zoo", true));
        // An empty list must already be stored right after start, before anything is added.
        assertEquals(0, bookmarks().size());
        assertNotNull(optionsMenu(activity).findItem(R.id.action_bookmark));

        selectMenuItem(activity, R.id.action_bookmark);
        assertEquals("Zoo ajoutée aux favoris", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(app("Zoo", "zoo", true)), bookmarks());
        // After an add, the add item is gone from the rebuilt menu; after the remove, it is back.
        assertNull(optionsMenu(activity).findItem(R.id.action_bookmark));

        selectMenuItem(activity, R.id.action_remove);
        assertEquals("Zoo supprimées des favoris", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bookmarks().size());
        assertNotNull(optionsMenu(activity).findItem(R.id.action_bookmark));
    }

    @Test
    public void bookmarkKeepsOthersAndRefusesADuplicate() throws Exception {
        InternalStorage.writeObject(RuntimeEnvironment.getApplication(), "bookmarks",
                new ArrayList<AppObject>(Arrays.asList(app("Banque", "banque", true))));
        AppDetailActivity activity = start(app("Zoo", "zoo", true));
        MenuItem add = optionsMenu(activity).findItem(R.id.action_bookmark);

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, add);
        // A second tap before the action bar is rebuilt.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, add);
        // The second selection is refused with this toast. The stored list holds Zoo once, after
        // the existing Banque entry, so an add appends.
        assertEquals("Zoo est déjà ajoutée aux favoris !", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(app("Banque", "banque", true), app("Zoo", "zoo", true)), bookmarks());

        selectMenuItem(activity, R.id.action_remove);
        // Removing deletes only the displayed app and leaves the other bookmarks in place.
        assertEquals(Arrays.asList(app("Banque", "banque", true)), bookmarks());
    }
}
