/*
 * Shows the apps handed over by the launching screen in two swipeable tabs, split by their isFound
 * flag, and adds an action-bar search, a results e-mail, a resync and a help overlay. onCreate
 * splits the list into two AppsFragment instances whose counts become the tab titles. A ViewPager
 * listener and the tab listener keep the pager and the tabs on the same page. Typing in the search
 * field starts a background HTTP query whose JSON results fill the field's dropdown, and picking
 * one opens AppDetailActivity. The e-mail action builds HTML from the stored bookmarks on a
 * background thread and hands it to a chooser.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabsActivity extends SherlockFragmentActivity implements
        ActionBar.TabListener {

    /**
     * Search endpoint root, which the pma.itunes.root system property can override; the
     * URL-encoded query is appended straight after it, so the root must end where the query
     * begins.
     */
    private static final String URL_PMA_ITUNES_ROOT = System.getProperty("pma.itunes.root",
            "https://apps-search.example/itunes/");
    private ViewPager mViewPager;
    /**
     * Apps read from the intent extra "apps"; filterApps reads this list, and the pager's page
     * count depends on whether it is null.
     */
    private ArrayList<AppObject> mApps;
    private AppsFragment mCompatibleAppsFragment;
    private AppsFragment mIncompatibleAppsFragment;
    private AutoCompleteTextView mEditSearch;
    /**
     * Latest search task, kept so that launchAppSearch can cancel it when newer text arrives.
     */
    private LaunchSearchAppAsync mLaunchSearchAppAsync;
    /**
     * Default titles, which filterApps overwrites with counts before onCreate adds the tabs.
     */
    private String[] tabsTitle = new String[] { "Compatibles",
            "Non compatibles" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set; it enables the spinner that both background tasks toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main_tabs);

        final ActionBar actionBar = getSupportActionBar();
        // Starts with the spinner hidden; the search and e-mail tasks show it in onPreExecute and
        // hide it in onPostExecute.
        setSupportProgressBarIndeterminateVisibility(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Shows help overlay number 1 only the first time, since force is false; the menu's manual
        // action shows it again.
        ManualUtils.displayManualIfNecessary(getApplicationContext(),
                (ViewGroup) findViewById(android.R.id.content).getRootView(),
                1, false);

        // Unchecked cast of the serialized list; if the extra is missing, the fragments stay null
        // and the titles keep their defaults.
        mApps = (ArrayList<AppObject>) getIntent().getSerializableExtra("apps");
        if (mApps != null) {
            Bundle b = new Bundle(1);
            mCompatibleAppsFragment = new AppsFragment();
            // filterApps also rewrites tabsTitle, so both calls must happen before the tab loop
            // below reads the titles.
            b.putSerializable("apps", filterApps(true));
            mCompatibleAppsFragment.setArguments(b);

            // A fresh Bundle for each fragment, so each fragment gets only its own list.
            b = new Bundle(1);
            mIncompatibleAppsFragment = new AppsFragment();
            b.putSerializable("apps", filterApps(false));
            mIncompatibleAppsFragment.setArguments(b);
        }

        // On ajoute les onglets dans l'action bar
        for (int i = 0; i < 2; i++) {
            // Exactly two tabs, matching tabsTitle and the pager's count of 2; the listener is
            // this activity, whose onTabSelected moves the pager.
            actionBar.addTab(actionBar.newTab().setText(tabsTitle[i])
                    .setTabListener(this));
        }

        mViewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        // Paired with onTabSelected: swiping updates the selected tab here, and tapping a tab
        // moves the pager there, so both stay on the same index.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // On a navigué, on change donc l'onglet déclaré comme étant
                // sélectionné.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Returns the apps whose isFound equals the flag and sets the matching tab title as a side
     * effect. In French 0 and 1 take the singular: 1 gives "1 compatible", 5 gives "5
     * compatibles".
     */
    private Serializable filterApps(boolean compatible) {
        // Example: for apps whose isFound is true, false, true, the true call returns two apps and
        // sets tabsTitle[0] to "2 compatibles", while the false call returns one app and sets
        // tabsTitle[1] to "1 non compatible".
        ArrayList<AppObject> filteredApps = new ArrayList<AppObject>();
        for (AppObject app : mApps) {
            if (app.isFound == compatible) {
                filteredApps.add(app);
            }
        }
        // Gestion des pluriels pour les onglets
        if (compatible) {
            if (filteredApps.size() > 1) {
                tabsTitle[0] = filteredApps.size() + " compatibles";
            } else {
                tabsTitle[0] = filteredApps.size() + " compatible";
            }
        } else {
            if (filteredApps.size() > 1) {
                tabsTitle[1] = filteredApps.size() + " non compatibles";
            } else {
                tabsTitle[1] = filteredApps.size() + " non compatible";
            }
        }
        return filteredApps;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.main, menu);

        // mEditSearch is assigned only here, so the text watcher and the search results rely on
        // the menu having been created; the search item's action view must be an
        // AutoCompleteTextView, or this cast fails.
        mEditSearch = ((AutoCompleteTextView) menu.findItem(R.id.action_search)
                .getActionView());
        mEditSearch.addTextChangedListener(textWatcher);
        mEditSearch.setTextColor(getResources().getColor(android.R.color.white));
        mEditSearch.setHintTextColor(getResources().getColor(R.color.light_gray));
        final MenuItem menuSearch = menu.findItem(R.id.action_search);

        // Listener pour gérer l'ouverture / fermeture de l'ActionView lié au
        // menuItem de recherche
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mEditSearch.requestFocus();
                // On affiche directement le clavier sur l'écran
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Shows the soft keyboard with SHOW_FORCED as soon as the search view expands, so
                // the user does not have to tap the field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires the text watcher, but the empty string is too short to
                // start a search.
                mEditSearch.setText("");
                mEditSearch.clearFocus();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Stays false for any id other than the three handled items, so those items are not
        // reported as consumed here.
        boolean returnStatus = false;
        switch (item.getItemId()) {
        case R.id.action_send_results:
            prepareAndSendResults();
            returnStatus = true;
            break;
        case R.id.action_resync:
            resyncApps();
            returnStatus = true;
            break;
        case R.id.action_display_manual:
            displayManual();
            returnStatus = true;
            break;
        default:
            break;
        }
        return returnStatus;
    }

    private void displayManual() {
        // Same overlay as in onCreate, but forced, so it shows even after its seen flag was
        // stored.
        ManualUtils.displayManualIfNecessary(getApplicationContext(),
                (ViewGroup) findViewById(android.R.id.content).getRootView(),
                1, true);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than s; the text is lowercased with the default locale and
            // trimmed before the length test.
            String appName = mEditSearch.getText().toString()
                    .toLowerCase(Locale.getDefault()).trim();
            // Only four or more characters start a search: "maps" and "  maps " do, "map" does
            // not. Every qualifying change starts a new search and cancels the previous one.
            if (appName.length() > 3)
                launchAppSearch(appName);
        }
    };

    /**
     * Queries the search endpoint for one name off the main thread and turns the JSON "results"
     * array into AppObject entries for the dropdown; a null result means failure or no match.
     */
    public class LaunchSearchAppAsync extends
            AsyncTask<String, Void, ArrayList<AppObject>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground; onPostExecute hides the spinner
            // again.
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected ArrayList<AppObject> doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // Stays null unless the response holds a non-empty results array, so both no match
                // and a failure return null.
                ArrayList<AppObject> appsFound = null;

                // encode les paramètres en UTF-8
                String query = URLEncoder.encode(params[0], "UTF-8");

                // URL de la requête GET
                String url = URL_PMA_ITUNES_ROOT + query;

                // Example: "angry birds" is encoded as "angry+birds", so the request goes to the
                // root followed by angry+birds.
                HttpGet httpGET = new HttpGet(url);

                // Envoi de la requête
                HttpResponse response = httpClient.execute(httpGET);
                InputStream content = response.getEntity().getContent();

                if (content != null) {
                    String detailsString = MainActivity
                            .convertStreamToString(content);
                    // checkResults parses the body separately and swallows JSON errors, so
                    // malformed JSON or an empty results array skips the loop and leaves appsFound
                    // null.
                    if (checkResults(detailsString)) {
                        JSONObject jsonAppsValues = new JSONObject(
                                detailsString);
                        JSONArray jsonArrayApps = jsonAppsValues
                                .getJSONArray("results");

                        // Sized to the array length; the loop adds one AppObject per entry.
                        appsFound = new ArrayList<AppObject>(
                                jsonArrayApps.length());

                        for (int i = 0; i < jsonArrayApps.length(); i++) {
                            JSONObject json_data = jsonArrayApps
                                    .getJSONObject(i);
                            AppObject app = new AppObject();
                            app.mName = json_data.optString("name");
                            app.mPackageName = json_data
                                    .optString("packageName");
                            // Every search hit is marked both pimped and found. Only the name and
                            // package name get fields of their own; the rest stays in mJsonDetails
                            // for the adapter and the detail screen.
                            app.isPimped = true;
                            app.isFound = true;
                            app.mJsonDetails = json_data.toString();
                            appsFound.add(app);
                        }
                    }
                }
                if (content != null)
                    content.close();
                // Lets the client release the entity's resources once the body has been read.
                response.getEntity().consumeContent();
                return appsFound;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, such as a JSON error inside the loop, also ends in the null
                // return below.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread with doInBackground's list; AsyncTask skips it for a task that
         * launchAppSearch cancelled, so a stale search cannot replace a newer dropdown.
         */
        protected void onPostExecute(final ArrayList<AppObject> result) {
            super.onPostExecute(result);
            setSupportProgressBarIndeterminateVisibility(false);
            // Null covers network and parse failures as well as an empty results array, so a
            // search with no match also shows the data connection error toast.
            if (result != null) {

                SearchedAppsAdapter searchedAppsAdapter = new SearchedAppsAdapter(
                        getApplicationContext(), 0, result);
                // The click listener below reads the adapter, so click positions index into the
                // list the dropdown shows, even once filtered.
                mEditSearch.setAdapter(searchedAppsAdapter);
                mEditSearch.showDropDown();
                mEditSearch
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // Guards against a position outside the adapter's list.
                                if (position < searchedAppsAdapter.getCount()
                                        && searchedAppsAdapter.getItem(position) != null) {
                                    // Taken before setText, whose filtering empties the adapter.
                                    AppObject app = searchedAppsAdapter.getItem(position);
                                    // setText fires the text watcher, so a picked name of four or
                                    // more characters starts another search.
                                    mEditSearch.setText(app.mName);
                                    Intent i = new Intent(getApplicationContext(),
                                            AppDetailActivity.class);
                                    i.putExtra("app", app);
                                    startActivity(i);
                                    // Slides the detail screen in from the left while this one
                                    // slides out to the right.
                                    overridePendingTransition(
                                            android.R.anim.slide_in_left,
                                            android.R.anim.slide_out_right);
                                }
                            }
                        });
            } else {
                // Error
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.error_data_connection),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void launchAppSearch(String appName) {
        // Cancels the running search before starting the new one, so only the latest query can
        // fill the dropdown.
        if (mLaunchSearchAppAsync != null)
            mLaunchSearchAppAsync.cancel(true);
        mLaunchSearchAppAsync = new LaunchSearchAppAsync();
        mLaunchSearchAppAsync.execute(appName);
    }

    /**
     * True only when the body parses and its results array has at least one entry; a parse error
     * or a missing key is printed and gives false.
     */
    private boolean checkResults(String detailsString) {
        try {
            JSONObject jsonAppsValues = new JSONObject(detailsString);
            JSONArray jsonArrayApps = jsonAppsValues.getJSONArray("results");
            if (jsonArrayApps.length() > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void resyncApps() {
        // Empties the stored "apps" list instead of deleting it, then starts MainActivity and
        // closes this screen. If reading or writing storage throws, the exception is printed and
        // this screen stays open.
        try {
            @SuppressWarnings("unchecked")
            ArrayList<AppObject> storedApps = (ArrayList<AppObject>) InternalStorage
                    .readObject(this, "apps");
            if (storedApps != null) {
                storedApps.clear();
                InternalStorage.writeObject(this, "apps", storedApps);
            }
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void prepareAndSendResults() {
        // Reads the bookmarks off the main thread and returns either HTML or one of two sentinel
        // strings, which onPostExecute tells apart.
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                setSupportProgressBarIndeterminateVisibility(true);
                Toast.makeText(getApplicationContext(),
                        "Génération de la liste...", Toast.LENGTH_LONG).show();
            };

            @Override
            protected String doInBackground(Void... params) {
                // Sentinel that stays in place if reading the bookmarks throws; onPostExecute
                // turns it into a generic error toast.
                String appsHtml = "problem";
                try {
                    ArrayList<AppObject> bookmarks = (ArrayList<AppObject>) InternalStorage
                            .readObject(getApplicationContext(), "bookmarks");

                    // Null or empty bookmarks return the "bookmarks_empty" sentinel instead of
                    // HTML.
                    if ((bookmarks != null) && (bookmarks.size() > 0)) {
                        appsHtml = "";
                        for (int i = 0; i < bookmarks.size(); i++) {
                            AppObject app = bookmarks.get(i);
                            // Bookmarks without stored JSON are skipped; if all of them are
                            // skipped, the result is an empty string, which still goes to the
                            // e-mail branch.
                            if ((app.mJsonDetails != null)
                                    && (app.mJsonDetails.length() > 0)) {
                                JSONObject json_data = new JSONObject(
                                        app.mJsonDetails);

                                // Each kept bookmark adds a heading with its store link, name and
                                // version, all read with optString, so a missing key gives empty
                                // text.
                                appsHtml += "<h3><a href=\""
                                        + json_data.optString("linkinstore")
                                        + "\">"
                                        + json_data.optString("name")
                                        + "</a></a><br/> version "
                                        + json_data.optString("version");
                            }
                        }
                    } else {
                        appsHtml = "bookmarks_empty";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return appsHtml;

            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                setSupportProgressBarIndeterminateVisibility(false);
                if (result != null) {
                    // Tests the two sentinels first; any other string is treated as HTML to send.
                    if (result.equals("problem")) {
                        Toast.makeText(getApplicationContext(),
                                "Une erreur est survenue.", Toast.LENGTH_LONG)
                                .show();
                    } else if (result.equals("bookmarks_empty")) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Vous n'avez pas d'applications sauvegardées dans les favoris.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // ACTION_SEND inside a chooser lets the user pick the app that sends the
                        // mail; Html.fromHtml turns the HTML into styled text for EXTRA_TEXT.
                        Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND);

                        emailIntent
                                .putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        "Mes applications compatibles iOS favorites");
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                Html.fromHtml(result));
                        emailIntent.setType("text/html");

                        Intent emailChooser = Intent.createChooser(emailIntent,
                                "Envoyer l'email avec");
                        startActivity(emailChooser);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moves the pager to the tapped tab; the pager's page listener then marks the same tab as
        // selected.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Returns the fragments built in onCreate instead of creating new ones; any other
            // index gives null, which getCount rules out.
            Fragment fragment = null;
            switch (index) {
            case 0:
                // Compatibles
                fragment = mCompatibleAppsFragment;
                break;
            case 1:
                // Incompatibles
                fragment = mIncompatibleAppsFragment;
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in onCreate. Without apps no fragment exists, so no
            // page is shown and the tabs keep their default titles.
            return mApps != null ? 2 : 0;
        }

    }

}
