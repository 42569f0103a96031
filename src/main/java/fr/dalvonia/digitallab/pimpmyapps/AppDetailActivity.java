/*
 * Shows the stored details of one app that arrives in the intent extras as a serialized AppObject,
 * and lets the user add it to a bookmark list kept in internal storage or remove it from that
 * list. onCreate binds the views and loads the list, then displayAppDetails sets mAppObject and
 * fills the screen from its JSON. onCreateOptionsMenu picks the add or remove menu by testing
 * whether the list contains mAppObject. Each add or remove writes the whole list back and
 * invalidates the menu so that it is rebuilt with the other action.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cette activité gère l'affichage d'une application
 * iOS provenant de l'AppStore.
 * 
 *
 */
@SuppressLint("NewApi")
public class AppDetailActivity extends SherlockActivity {

	private TextView appName;
	private TextView appEditor;
	private TextView appDescription;
	private TextView appPrice;
	private TextView appInfos;
	private ImageView appIcon;
	/**
	 * In-memory copy of the stored list. Membership uses AppObject.equals, so two objects count as
	 * the same bookmark when their mPackageName values are equal.
	 */
	private ArrayList<AppObject> mBookmarks;
	/**
	 * Set only by displayAppDetails, which must run before the menu and bookmark actions read it.
	 */
	private AppObject mAppObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.app_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background));
		
		ManualUtils.displayManualIfNecessary(getApplicationContext(), (ViewGroup) findViewById(android.R.id.content).getRootView(), 3, false);

		appName = (TextView) findViewById(R.id.textViewAppName);
		appEditor = (TextView) findViewById(R.id.textViewEditorName);
		appDescription = (TextView) findViewById(R.id.textViewAppDescription);
		appPrice = (TextView) findViewById(R.id.textViewDetailAppPrice);
		appInfos = (TextView) findViewById(R.id.textViewAppInfos);
		appIcon = (ImageView) findViewById(R.id.imageViewIcon);
		try {
			// Bookmarks are stored as one serialized list under "bookmarks". An IOException writes
			// a fresh empty list. A ClassNotFoundException starts an empty list in memory only.
			mBookmarks = (ArrayList<AppObject>) InternalStorage.readObject(getApplicationContext(), "bookmarks");
		} catch (ClassNotFoundException e) {
			mBookmarks = new ArrayList<AppObject>();
			e.printStackTrace();
		} catch (IOException e) {
			// Replaces the list with an empty one and writes it without adding the current app.
			initFavorites(false);
			e.printStackTrace();
		}
		displayAppDetails();
	}

	/**
	 * Récupère les détails sur l'application et les affiches sur l'écran
	 */
	private void displayAppDetails() {

		// The "app" extra must hold an AppObject with non-null mJsonDetails. AppsFragment starts
		// this activity only in that case.
		mAppObject = (AppObject) getIntent().getExtras().getSerializable("app");
		try {
			// optString returns an empty string for a missing key, so absent fields show blank
			// rather than throwing. Only malformed JSON reaches the catch, which leaves the later
			// views unset.
			JSONObject appDetails = new JSONObject(mAppObject.mJsonDetails);
			getSupportActionBar().setTitle(appDetails.optString("name") + " sur l'App Store");

			// Passing null as the default gives null instead of an empty string when "icon" is
			// missing.
			Picasso.with(this).load(appDetails.optString("icon", null)).into(appIcon);

			// The name becomes a link to "linkinstore". The movement method on the next line is
			// what makes that link respond to taps.
			appName.setText(Html.fromHtml("<a href=\"" + appDetails.optString("linkinstore") + "\">" + appDetails.optString("name") + "</a>"));
			appName.setMovementMethod(LinkMovementMethod.getInstance());
			appPrice.setText(appDetails.optString("price"));
			appEditor.setText("par " + appDetails.optString("developpeur"));
			// The size is read as a whole number of bytes and shown in Mo with one decimal:
			// "45230000" gives 45.23, printed as 45.2 (with a decimal comma in a French locale). A
			// missing size reads as 0.
			double displayedSize = appDetails.optLong("size") / 1000000.0;
			String appInfoString = "Note : " + appDetails.optString("rating") + "/5 " + "Version : " + appDetails.optString("version") + " Taille : "
					+ new DecimalFormat("##.#").format(displayedSize) + " Mo";
			appInfos.setText(appInfoString);
			appDescription.setMovementMethod(new ScrollingMovementMethod());
			appDescription.setText(appDetails.optString("description"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the list is null, the add menu is shown.
		if (mBookmarks != null && mBookmarks.contains(mAppObject)) {
			getSupportMenuInflater().inflate(R.menu.menu_detail_remove, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.menu_detail, menu);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_bookmark:
			addInCache();
			break;
		case R.id.action_remove:
			removeFromCache();
			break;
		case R.id.action_display_manual:
			ManualUtils.displayManualIfNecessary(AppDetailActivity.this, (ViewGroup) findViewById(android.R.id.content).getRootView(), 3, true);
			break;
		default:
			// Any other item, including the home/up button enabled in onCreate, closes the
			// activity.
			finish();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void removeFromCache() {
		mBookmarks.remove(mAppObject);
		try {
			InternalStorage.writeObject(getApplicationContext(), "bookmarks", mBookmarks);
			Toast.makeText(getApplicationContext(), mAppObject.mName + " supprimées des favoris", Toast.LENGTH_LONG).show();
			// Makes onCreateOptionsMenu run again, so the menu switches back to the add action.
			invalidateOptionsMenu();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Ajoute l'application affichée dans le cache des favoris
	 */
	private void addInCache() {
		try {
			// Prevents duplicates. If the app is already in the list, nothing is written and only
			// a toast is shown.
			if (!mBookmarks.contains(mAppObject)) {
				mBookmarks.add(mAppObject);
				InternalStorage.writeObject(getApplicationContext(), "bookmarks", mBookmarks);
				Toast.makeText(getApplicationContext(), mAppObject.mName + " ajoutée aux favoris", Toast.LENGTH_LONG).show();
				// Rebuilds the menu, so it now offers the remove action.
				invalidateOptionsMenu();
			} else {
				Toast.makeText(getApplicationContext(), mAppObject.mName + " est déjà ajoutée aux favoris !", Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			// On a write failure the list is reset to empty and written, then this method runs
			// again. That adds only the current app, so earlier bookmarks are gone from memory and
			// storage.
			initFavorites(true);
			e.printStackTrace();
		}

	}

	/**
	 * Initialise la structure des favoris dans le cache et l'ajoute
	 */
	private void initFavorites(boolean isToAdd) {
		try {
			// The list is reset in memory before the write, so it stays empty even if the write
			// fails.
			mBookmarks = new ArrayList<AppObject>();
			InternalStorage.writeObject(getApplicationContext(), "bookmarks", mBookmarks);
			if (isToAdd) {
				addInCache();
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Une erreur s'est produite. Impossible d'ajouter " + mAppObject.mName + " aux favoris", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

}
