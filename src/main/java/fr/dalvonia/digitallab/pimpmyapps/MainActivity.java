/*
 * Builds the list of user-installed launcher apps, merges it with a copy saved in internal storage
 * under "apps", and looks up each app not yet searched by name on a remote iTunes search endpoint.
 * Control runs from onCreate to getApps, which queries packages in the background, then to
 * checkAppsListUpdate, which merges the lists and sets noChangesOccured, then to either
 * launchSearch or showAppsCheckingResult. SearchAppsAsyncTask marks each app as searched and
 * found, keeps its first JSON result and shows progress in the splash status text. At the end the
 * list is saved again and passed to MainTabsActivity, and this screen finishes.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockActivity {

	// Members

	private ArrayList<AppObject> mAppsList;
	private SearchAppsAsyncTask mAppSearchAsyncTask;
	/**
	 * Set by checkAppsListUpdate and read right after it in getApps, so it only has meaning once
	 * that merge has run.
	 */
	private boolean noChangesOccured = false;
	private TextView mStatus;

	// Constants

	private static final String URL_PMA_ITUNES_ROOT = System.getProperty("pma.itunes.root", "http://appsearch.example/itunes/");

	// Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the indeterminate progress
		// spinner is unavailable.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.splash);

		mStatus = (TextView)findViewById(R.id.textViewLoadingStatus);

		getSupportActionBar().hide();

		getApps();

	}

	private void updateStatusText(String msg) {
		// The status text may hold HTML such as br and strong tags, so it is parsed rather than
		// set as plain text.
		mStatus.setText(Html.fromHtml(msg));
	}

	private void getApps() {
		new AsyncTask<Void, Void, ArrayList<AppObject>>() {

			@Override
			protected ArrayList<AppObject> doInBackground(Void... params) {

				PackageManager pm = getPackageManager();

				Intent main = new Intent(Intent.ACTION_MAIN, null);
				main.addCategory(Intent.CATEGORY_LAUNCHER);

				List<ResolveInfo> result = pm.queryIntentActivities(main, PackageManager.GET_META_DATA);

				// Querying the package manager runs off the UI thread; onPostExecute then receives
				// the same list that was just assigned.
				mAppsList = createAppObjects(result);

				return mAppsList;
			}

			@Override
			protected void onPostExecute(ArrayList<AppObject> result) {
				super.onPostExecute(result);

				if(result != null) {

					mAppsList = checkAppsListUpdate(result);

					// With no new apps, the stored list may already be fully searched; it counts
					// apps marked isPimped to decide whether any lookup is still needed.
					if(noChangesOccured) {

						int appPimped = 0;
						for (AppObject tempApp : mAppsList) {

							if(tempApp.isPimped) {
								appPimped++;
							}
						}

						// Example: 10 apps with 7 searched gives 7 < 10, so the search runs again
						// and skips the 7; with 10 of 10 it goes straight to the results screen.
						if(appPimped < mAppsList.size()) {
							updateStatusText("Etape 2 : " + "Comparaison des applis disponibles sur l'App Store de l'iPhone...");
							launchSearch();
						} else {
							showAppsCheckingResult();
						}

					} else {
						try { 
							// New or first-time lists are saved before searching, so the merged
							// set survives even if the search is interrupted.
							InternalStorage.writeObject(getApplicationContext(), "apps", mAppsList);
						} catch (IOException e) { 
							e.printStackTrace(); 
						}
						updateStatusText("Etape 2 : " + "Comparaison des applis disponibles sur l'App Store de l'iPhone...");
						launchSearch();
					}

				}

			}

		}.execute();
	}

	// Merges the stored app list with the currently installed apps
	private ArrayList<AppObject> checkAppsListUpdate(ArrayList<AppObject> newApps) {

		// Stays null if the read fails, which the finally block treats the same as having no saved
		// list.
		ArrayList<AppObject> oldApps = null;
		ArrayList<AppObject> insertList = new ArrayList<AppObject>();
		ArrayList<AppObject> deleteList = new ArrayList<AppObject>();

		try {
			oldApps = (ArrayList<AppObject>) InternalStorage.readObject(this, "apps");

		} catch (ClassNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if(oldApps != null) {

				// Stored entries that match installed apps are kept as they are, so their earlier
				// search flags and details survive the merge.
				if(!oldApps.equals(newApps)) {

					noChangesOccured = false;

					for (AppObject appObjectOld : oldApps) {
						if(!newApps.contains(appObjectOld)) {
							deleteList.add(appObjectOld);
						}
					}

					for (AppObject appObjectNew : newApps) {
						if(!oldApps.contains(appObjectNew)) {
							insertList.add(appObjectNew);
						}
					}

					// Example: stored {A,B,C} and installed {B,C,D} give delete [A] and insert
					// [D], leaving {B,C,D} with B and C still holding their saved search state.
					oldApps.removeAll(deleteList);
					oldApps.addAll(insertList);

					if(insertList.size() > 0) {
						Toast.makeText(getApplicationContext(), insertList.size() + " nouvelle(s) application(s) !", Toast.LENGTH_LONG).show();						
					} else {
						// Only removals happened, so no new app needs a search, though the list
						// did change.
						noChangesOccured = true;	
					}
				} else {
					Toast.makeText(getApplicationContext(), "Pas de nouvelle(s) application(s) détectée(s)", Toast.LENGTH_LONG).show();
					noChangesOccured = true;
				}

			} else {
				noChangesOccured = false;
				// No readable saved list: the fresh list is used and counted as changed, so it
				// gets saved and searched in full.
				oldApps = newApps;
			}

		}

		return oldApps;
	}

	private ArrayList<AppObject> createAppObjects(List<ResolveInfo> result) {

		AppObject appObject;
		ArrayList<AppObject> appsList = new ArrayList<AppObject>(result.size());

		//Current activity info
		for (ResolveInfo ri : result) {

			appObject = new AppObject();
			appObject.mPackageName = ri.activityInfo.applicationInfo.packageName;
			// Each launcher activity gives one entry, so an app with two launcher activities
			// appears twice.
			appObject.mName = ri.loadLabel(getPackageManager()).toString();

			// Masking with FLAG_SYSTEM yields either 0 or the flag itself, so only apps without
			// the system flag are kept.
			if((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1){

				appsList.add(appObject);
			}

		}

		return appsList;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		Intent i = null;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_send_results:
			i = new Intent(this, MainTabsActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}

		// MainTabsActivity is opened directly from the menu, and this screen stays on the back
		// stack.
		return super.onMenuItemSelected(featureId, item);
	}

	private void launchSearch() {

		mAppSearchAsyncTask = new SearchAppsAsyncTask();
		mAppSearchAsyncTask.execute();
	}

	/**
	 * True only when the reply parses as JSON with a non-empty "results" array; bad JSON or a
	 * missing key gives false.
	 */
	private boolean checkResults(String detailsString) {
		try {

			JSONObject jobj = new JSONObject(detailsString);

			JSONArray jArray = jobj.getJSONArray("results");
			if(jArray.length() > 0) {
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void showAppsCheckingResult() {

		try {

			InternalStorage.writeObject(getApplicationContext(), "apps", mAppsList);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent i = new Intent(getApplicationContext(), MainTabsActivity.class);

		// The whole merged list, with search flags and details, goes to the tabs screen, and
		// finish removes the splash from the back stack.
		i.putExtra("apps", mAppsList);
		startActivity(i);
		finish();
	}

	public static String convertStreamToString(InputStream is) 
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Lines are joined with no separator, which is enough for parsing JSON.
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	// Subclass SearchAppsAsyncTask
	public class SearchAppsAsyncTask extends AsyncTask<Void, AppObject, List<AppObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected List<AppObject> doInBackground(Void... params) {

			for (AppObject app : mAppsList) {

				// Cancellation is checked once per app, so an ongoing request finishes before the
				// loop stops.
				if(isCancelled()) break;

				if(!app.isPimped) {
					HttpClient httpClient = new DefaultHttpClient();
					try {
						// URLEncoder turns spaces into "+", which is then changed to "%20": "My
						// App" becomes "My App" encoded as "My%20App" and is appended to the root
						// URL.
						String url = URL_PMA_ITUNES_ROOT + URLEncoder.encode(app.mName, "UTF-8").replace("+", "%20");

						HttpResponse response = httpClient.execute(new HttpGet(url));
						InputStream content = response.getEntity().getContent();

						if (content != null) {
							String detailsString = convertStreamToString(content);
							app.isFound = checkResults(detailsString);
							// An app is marked as searched only after a reply body is read; if the
							// request fails, it stays unmarked and is retried on the next launch.
							app.isPimped = true;

							if(app.isFound) {

								final JSONObject jobj = new JSONObject(detailsString);

								// Only the first match is kept, stored as a JSON string.
								JSONObject jsonDetail = jobj.getJSONArray("results").getJSONObject(0);
								app.mJsonDetails = jsonDetail.toString();
							}
						} 

						if(content != null) {
							content.close();
						}
						response.getEntity().consumeContent();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					} finally {

						// Runs in finally, so progress is reported for each app even when its
						// request throws.
						publishProgress(app);
					}

				} else {
					publishProgress(app);
				}
			}

			return mAppsList;
		}

		@Override
		protected void onProgressUpdate(AppObject... values) {
			super.onProgressUpdate(values);

			if(values != null) {
				// Shows the app being processed in bold under the step message.
				updateStatusText("Etape 2 : " + "Comparaison des applis disponibles sur l'App Store de l'iPhone... <br/>"
						+ "<strong>" + values[0].mName + "</strong>");
			}

		}

		@Override
		protected void onCancelled(List<AppObject> result) {
			setProgressBarIndeterminateVisibility(false);
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPostExecute(List<AppObject> result) {
			super.onPostExecute(result);

			if(result != null) {
				showAppsCheckingResult();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_data_connection), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Only hides the spinners; it does not cancel the task itself.
		 */
		public void setCancelled() {
			setProgressBarIndeterminateVisibility(false);
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

}
