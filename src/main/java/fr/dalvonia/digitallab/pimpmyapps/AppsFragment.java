package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Ce fragment contient la liste des applications actives sur le smartphone.
 * 
 */
public class AppsFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private MyAppsAdapter	mAppsAdapter;
	private ListView		mAppsListView;
	private ArrayList<AppObject> mBookmarks;
	private ArrayList<AppObject> mAppsList;
	private View			mMainView;
	private ActionMode		mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On récupère dans un premier temps l'enseble des infos des applis contenues dans le bundle
		mAppsList = (ArrayList<AppObject>) getArguments().getSerializable("apps");
		
		// Sorting before the adapter is built keeps list positions equal to mAppsList indices.
		// displayAppDetails and select-all rely on this.
		Collections.sort(mAppsList, new AppComparator());	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.apps_fragment, null);

		mAppsListView = (ListView) mMainView.findViewById(R.id.listViewAppsFragment);
		mAppsListView.setItemsCanFocus(false);
		mAppsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // activation de la multi sélection
		mAppsAdapter = new MyAppsAdapter(getActivity(), mAppsList);
		mAppsListView.setFastScrollEnabled(true);
		mAppsListView.setAdapter(mAppsAdapter);
		
		if(mAppsList != null && mAppsList.size() > 0)
		{
			// Si on a trouvé l'application, on décide d'activer la potentialité de revoir ses détails ou de l'ajouter dans les "bookmarks"
			if(mAppsList.get(0).isFound)
			{
				// on active donc l'OnClick & OnLongClick
				mAppsListView.setOnItemClickListener(this);
				mAppsListView.setOnItemLongClickListener(this);
			}
		}

		return mMainView;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The detail screen may have changed the bookmarks meanwhile: read them again on the next
		// add or remove.
		mBookmarks = null;
	}

	/***
	 * Ajoute une ou plusieurs application dans le cache
	 * 
	 * @param appsToAdd
	 *            : le tableau d'objets à ajouter dans le cache
	 */
	private void addInCache(ArrayList<AppObject> appsToAdd) {
		try {
			// Bookmarks are read from storage on the first add or remove, then kept in memory
			// until the fragment resumes again.
			if (mBookmarks == null) {
				mBookmarks = (ArrayList<AppObject>) InternalStorage.readObject(getSherlockActivity(), "bookmarks");
			}

			for (AppObject app : appsToAdd) {
				if (!mBookmarks.contains(app)) {
					mBookmarks.add(app);
				}
			}

			InternalStorage.writeObject(getSherlockActivity(), "bookmarks", mBookmarks);
			// The count is the number of selected apps, not the number newly added: selecting 3
			// apps, 1 of them already bookmarked, still shows 3.
			Toast.makeText(getSherlockActivity(), appsToAdd.size() + " application(s) ajoutée(s) aux favoris", Toast.LENGTH_LONG).show();

			mAppsAdapter.notifyDataSetChanged();


		} catch (IOException e) {
			// On IOException the stored list is reset to empty and the add is run again on it.
			initFavorites(appsToAdd, true);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}

	}

	/***
	 * Supprime une ou plusieurs application dans le cache
	 * 
	 * @param apps
	 *            : le tableau d'objets à supprimer dans le cache
	 */
	private void removeInCache(ArrayList<AppObject> apps) {
		try {
			if (mBookmarks == null) {
				mBookmarks = (ArrayList<AppObject>) InternalStorage.readObject(getSherlockActivity(), "bookmarks");
			}

			for (AppObject app : apps) {
				if (mBookmarks.contains(app)) {
					mBookmarks.remove(app);
				}
			}

			InternalStorage.writeObject(getSherlockActivity(), "bookmarks", mBookmarks);
			Toast.makeText(getSherlockActivity(), apps.size() + " application(s) supprimé(s) des favoris", Toast.LENGTH_LONG).show();

			mAppsAdapter.notifyDataSetChanged();
		} catch (IOException e) {
			// For a removal the stored list is only reset to empty, with no retry.
			initFavorites(apps, false);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Initialise la structure des favoris dans le cache et l'ajoute
	 */
	private void initFavorites(ArrayList<AppObject> appsToAdd, boolean isToAdd) {
		try {
			mBookmarks = new ArrayList<AppObject>();
			InternalStorage.writeObject(getSherlockActivity(), "bookmarks", mBookmarks);

			if (isToAdd) {
				addInCache(appsToAdd);
			}

		} catch (IOException e) {
			Toast.makeText(getSherlockActivity(), "Une erreur s'est produite. Impossible d'ajouter aux favoris", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// si l'on est en multi sélection, on gère la sélection
		if (mMode != null) 
		{
			onListItemCheck(position);
		} 	
		else 
		{	// sinon on montre juste les détails de l'application
			displayAppDetails(position);
		}

	}

	/**
	 * Affiche le détail d'une application à travers un intent
	 * 
	 * @param position
	 */
	private void displayAppDetails(int position) {

		Intent i = new Intent(getActivity(), AppDetailActivity.class);
		// Only apps with JSON details open the detail screen. Apps without details get a toast
		// only if isPimped is set, otherwise nothing happens.
		if (mAppsList.get(position).mJsonDetails != null) {
			i.putExtra("app", mAppsList.get(position));
			startActivity(i);
			getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		} else {
			if (mAppsList.get(position).isPimped) {
				Toast.makeText(getActivity(), "Pas d'appli iOS détectées...", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		onListItemCheck(position);
		// Returning true consumes the long click, so no item click follows it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnStatus = false;
		switch (item.getItemId()) {
		case R.id.action_display_manual:
			// Si le mode multi sélection n'est pas activé, l'afficher lance une exception
			// et n'est donc pas géré
			if(mMode.isUiFocusable())
			{
				ManualUtils.displayManualIfNecessary(getSherlockActivity(), (ViewGroup) getSherlockActivity().findViewById(android.R.id.content).getRootView(), 2, true);
				returnStatus =  true;
			}
			break;
		}
		return returnStatus;
	}

	/**
	 * Gère l'ajout ou la suppression d'un élément dans la liste lors
	 * d'une manipulation par sélection multiple
	 * 
	 * @param position
	 */
	private void onListItemCheck(int position) {
		mAppsAdapter.toggleSelection(position);
		boolean hasCheckedItems = mAppsAdapter.getSelectedIds().size() > 0;

		// The action mode starts with the first checked item and ends when the last one is
		// unchecked.
		if (hasCheckedItems && mMode == null) {
			mMode = getSherlockActivity().startActionMode(new ModeCallback());
		} else if (!hasCheckedItems && mMode != null) {
			mMode.finish();
		}

		if (mMode != null) {
			mMode.setTitle(mAppsAdapter.getSelectedIds().size() + " appli(s) sélectionnée(s)");
		}

	}

	/**
	 * Gère la mécanique du mode multi sélection
	 * 
	 *
	 */
	private final class ModeCallback implements ActionMode.Callback {

		private boolean isAllSelected = false;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.contextual_actions, menu);
			ManualUtils.displayManualIfNecessary(getSherlockActivity(), (ViewGroup) getSherlockActivity().findViewById(android.R.id.content).getRootView(), 2, false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False means the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			SparseBooleanArray selected;
			ArrayList<AppObject> apps;
			AppObject selectedApp;

			switch (item.getItemId()) {
			case R.id.action_bookmark_list:
				// récupère la collection d'objet à ajouter
				selected = mAppsAdapter.getSelectedIds();
				apps = new ArrayList<AppObject>(selected.size());
				for (int i = 0; i < selected.size(); i++) {
					// The array can hold unchecked entries, so only keys set to true are taken.
					// Keys are adapter positions.
					if (selected.valueAt(i)) {
						selectedApp = mAppsAdapter.getItem(selected.keyAt(i));
						apps.add(selectedApp);
					}
				}
				// ajoute l'ensemble dans le cache
				addInCache(apps);

				// Finishing the mode calls onDestroyActionMode, which clears the selection.
				mode.finish();
				break;
			case R.id.action_remove_list:
				// idem que pour l'ajout mais dans la suppression !
				selected = mAppsAdapter.getSelectedIds();
				apps = new ArrayList<AppObject>(selected.size());
				for (int i = 0; i < selected.size(); i++) {
					if (selected.valueAt(i)) {
						selectedApp = mAppsAdapter.getItem(selected.keyAt(i));
						apps.add(selectedApp);
					}
				}
				
				removeInCache(apps);

				mode.finish();
				break;
			case R.id.action_select_all:

				// inverse la données
				isAllSelected = ! isAllSelected;
				
				// sélectionne/désélectionne la totalité des items
				int i =0;
				while (i < mAppsList.size()) {
					mAppsAdapter.selectView(i, isAllSelected);
					i++;
				}
				if (mMode != null) {
					mMode.setTitle(mAppsAdapter.getSelectedIds().size() + " appli(s) sélectionnée(s)");
				}
				break;

			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mAppsAdapter.removeSelection();
			// Clearing mMode lets the next checked item start a new action mode.
			mMode = null;
		}

	}
	
	/**
	 * Compare deux applications selon leur nom
	 */
	private class AppComparator implements Comparator<AppObject>
	{

		@Override
		public int compare(AppObject lhs, AppObject rhs) 
		{
			
			// Compares mName ignoring case, so "agenda" sorts before "Zoo". Every mName must be
			// non-null.
			return lhs.mName.compareToIgnoreCase(rhs.mName);
		}
		
	}

}
