package fr.dalvonia.digitallab.pimpmyapps;

import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.app;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.idleUntil;
import static fr.dalvonia.digitallab.pimpmyapps.AppTestSupport.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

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
public class StoreSearchTest {

    private StubServer server;
    private MainTabsActivity activity;
    private AutoCompleteTextView search;

    @Before
    public void openTabs() throws Exception {
        server = new StubServer();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class);
        i.putExtra("apps", new ArrayList<AppObject>(Arrays.asList(app("Zoo", "zoo", true))));
        activity = Robolectric.buildActivity(MainTabsActivity.class, i).setup().get();
        search = (AutoCompleteTextView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void typedQueryShowsSuggestionsAndATapOpensTheDetails() throws Exception {
        search.setText("ang");
        search.setText("Angry Birds");
        idleUntil(() -> search.getAdapter() != null);
        assertEquals(Arrays.asList("angry+birds"), server.searches);
        assertTrue(search.isPopupShowing());
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("Angry Birds Space", ((AppObject) search.getAdapter().getItem(1)).mName);

        search.getOnItemClickListener().onItemClick(null, null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), details.getComponent().getClassName());
        AppObject chosen = (AppObject) details.getSerializableExtra("app");
        assertEquals("com.rovio.angrybirdsspace", chosen.mPackageName);
        assertEquals("http://127.0.0.1:" + System.getProperty("stub.port") + "/icon.png",
                new JSONObject(chosen.mJsonDetails).getString("icon"));
    }

    @Test
    public void suggestionWithoutIconStillShowsItsDeveloper() throws Exception {
        AppObject app = app("Zoo", "zoo", true);
        JSONObject details = new JSONObject(app.mJsonDetails);
        details.remove("icon");
        app.mJsonDetails = details.toString();
        View row = new SearchedAppsAdapter(activity.getApplicationContext(), 0, Arrays.asList(app)).getView(0, null, null);
        assertEquals("Dev Zoo", ((TextView) row.findViewById(R.id.textViewEditor)).getText().toString());
    }

    @Test
    public void unreachableServiceShowsTheConnectionError() throws Exception {
        server.stop();
        search.setText("facebook");
        String error = activity.getString(R.string.error_data_connection);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(search.getAdapter());
    }
}
