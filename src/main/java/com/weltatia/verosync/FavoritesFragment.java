/*
 * Displays the user's favorite files as a pull-to-refresh list built from the local cache, with a
 * long press opening a file context menu. loadFavorites turns the cached favorite records for the
 * current user and server into a NodeTree held by the application, and bindListView, the click
 * listeners and the menu handlers all read that shared tree. refreshOrReload either asks the
 * server to validate the favorites, when online and logged in, or rebuilds straight from the
 * cache. Validation, rename, delete and removal all end in a rebuild. onCreate must run before
 * onCreateView, because most paths use the activity and app fields it sets.
 */
package com.weltatia.verosync;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.DocFile;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.FolderAdapter;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.model.NodeTree;
import com.weltatia.verosync.model.RenameDialog;
import com.weltatia.verosync.model.SecureFileMgr;
import com.weltatia.verosync.rest.RestClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cached favorites for the current user and server. The list is rebuilt from the local
 * cache, and the cached favorites are validated with the server (command 13) when the device is
 * online and logged in.
 */
public class FavoritesFragment extends SherlockFragment {
	Activity activity;
	FolderAdapter adapter;
	String title;
	/**
	 * Row index into the favorites tree. The long-click listener sets it after removing the header
	 * offset, and onContextItemSelected and the rename dialog read it later.
	 */
	int selectedPosition = BisApplication.NO_SELECTION;
	PullToRefreshListView listView = null;
	BisApplication app;
	View rootView;
	
	private void log(String data) {
		if (null != app) {
			app.logWithTimestamp("FavoritesFragment: " + data);
		}
	}

	/**
	 * Builds a fresh tree whose root folder has id -1 and the given title, name and folder id,
	 * adds one FileEntry per cached favorite, and stores it with app.setFavoritesTree. Returns 0
	 * on success. Returns -1, leaving the previous tree in place, when the cache gives back null.
	 * An empty list still returns 0 and publishes an empty tree.
	 */
	synchronized int loadFavorites(String title, String path, int folderId) {
		NodeTree tree = null;
		int retCode = -1;		
		FolderEntry folder = new FolderEntry(title);
		folder.setId(-1);
		tree = new NodeTree(folder);	
		tree.setName(path);
		tree.setFolderId(folderId);
	
		SecureFileMgr cacheMgr = new SecureFileMgr(app, this.getActivity());
		List<DocFile> cacheFiles = new ArrayList<DocFile>();
		String user = app.getUsername();
		String server = app.getServerName();
		// The user and server scope the query, and favoriteType limits it to favorite records.
		cacheFiles = cacheMgr.getFiles(user, server,
				SecureFileMgr.favoriteType, true);
		if (null == cacheFiles) {
			log("initFavoritesView: Error, null files object");
		} else {
			for (DocFile docFile : cacheFiles) {
				FileEntry entry = new FileEntry();
				entry.setName(docFile.getName());
				entry.setId(docFile.getDocId());
				entry.setParentId(docFile.getFolderId());
				// Each entry is starred because it comes from the favorites store.
				entry.setStarred(true);
				entry.setRevision(docFile.getVersion());
				entry.setSize(docFile.getSize());
				entry.setModified(docFile.getModified());
				tree.addNode(entry);
			}
			// This replaces the tree that bindListView and the menu handlers read, and only
			// happens when the cache read succeeded.
			app.setFavoritesTree(tree);
			retCode = 0;
		}
		
		return retCode;
	}
	
	/**
	 * Target entry for the favorites validation request (command 13); parent id -1 marks it as
	 * having no parent.
	 */
	FolderEntry createRootFolder() {
		FolderEntry root = FolderEntry.of("", BisApplication.ROOT_FOLDER_ID);
		root.setParentId(BisApplication.ROOT_PARENT_FOLDER_ID);
		return root;
	}
	
	RenameDialog showRenameDialog(int pos) {
		RenameDialog renameDialog = null;
		
		if (false == app.checkNetworkOrWarn(activity)) {
			return renameDialog;
		}

		renameDialog = new RenameDialog(activity, this, pos);
		renameDialog.show();

		return renameDialog;
	}

	/**
	 * A nonzero result shows a toast, with the REST client's text for that code appended when it
	 * has any. Zero opens the file with the handler mode chosen for the command, and a nonzero
	 * return from launchFileHandler means no app could open it.
	 */
	public void onFileDownloaded(int cmd, int result, int docId, int revId, String fileName, String filePath) {
		log("updateFileResults: called for file: " + fileName);
		
		if (0 != result) {
			String errText = "Error, failed to load file " + fileName;
			String detail = RestClient.errorMessage(result);
			if (!TextUtils.isEmpty(detail)) {
				errText = errText + ", " + detail;
			}
			Toast.makeText(activity, errText, Toast.LENGTH_SHORT).show();
			log("updateFileResults: Error, " + errText);
			return;
		}
				
		int handlerMode = app.getHandlerMode(cmd);
		if (0 != app.launchFileHandler(activity, handlerMode, filePath)) {
			Toast.makeText(activity, "No available application is registered to view this file type", Toast.LENGTH_SHORT).show();
			log("updateFileResults: Error, no available application is registered to handle this file type: " + fileName);			
			return;
		}

		log("updateFileResults: successfully loaded file: " + fileName);
	}

	/**
	 * On failure a folder's name is included, so a failed delete of folder Docs reads "Error,
	 * failed to delete folder Docs", plus ", " and the detail when RestClient has text for that
	 * code. A file failure omits the name. Only success refreshes the list.
	 */
	public void onItemDeleted(int result, int docId, String targetName, boolean isFile) {
		if (0 != result) {
			String opName = "file";
			
			if (!isFile) {
				opName = "folder " + targetName;
			}
			
			String errText = "Error, failed to delete " + opName;
			String detail = RestClient.errorMessage(result);
			if (!TextUtils.isEmpty(detail)) {
				errText = errText + ", " + detail;
			}
			
			Toast.makeText(activity, errText, Toast.LENGTH_SHORT).show();
			log("updateDeleteNodeResults: " + errText);
			return;
		}
		
		String opName = "file";
		if (!isFile) {
			opName = "folder";
		}
		
		log("updateDeleteNodeResults: successfully deleted " + (isFile ? opName : opName + " " + targetName));
		String infoText= "Deleted " + opName + " " + targetName;
		Toast.makeText(activity, infoText, Toast.LENGTH_SHORT).show();	
		refreshQuietly();
	}

	public void startFileAction(boolean displayProgress, int actionType, BrowserEntry entry) {
		app.startServerTask(this, displayProgress, actionType, entry, null, null, false, null, null);
	}

	public void onFileVersionsRead(int result, BrowserEntry nodeEntry) {
		app.showVersionInfo(activity, result, nodeEntry);
	}
	
	/**
	 * Removes the entry through the application, confirms it to the user, then refreshes so the
	 * list no longer shows it.
	 */
	void removeFromFavorites(BrowserEntry entry) {
		app.removeFavorite(activity, entry);
		app.showMessage(activity, "file " + entry.getName() + " removed from favorites");
		refreshQuietly();
	}
	
	/**
	 * With initLocalData true the cache is loaded only when the application holds no favorites
	 * tree yet, so recreating the view reuses an existing tree; with false it always reloads.
	 * Example: onCreateView with a tree already present leaves retCode at 0 and binds that tree,
	 * while a failed load (-1) skips binding but still refreshes the menu.
	 */
	synchronized void refreshFavorites(boolean initLocalData) {
		// Ends any pull-to-refresh spinner first, whichever path follows; this needs listView to
		// be set.
		listView.onRefreshComplete();
		int retCode = 0;

		if (initLocalData && (null == app.getFavoritesTree())) {
			retCode = loadFavorites(title, title, -1);
		} else if (!initLocalData) {
			retCode = loadFavorites(title, title, -1);		
		}
		
		if (0 == retCode) {
			bindListView();
		}
		
		((MainActivity)activity).invalidateMenu();
	}
	
	/**
	 * Reloads from the cache whatever the result code.
	 */
	public void onFavoritesValidated(int result) {
		reloadFavorites();
	}

	/**
	 * Unlike delete, a failed rename still refreshes the list.
	 */
	public void onItemRenamed(int result, int docId, String newName, boolean isFile) {
		if (0 != result) {
			String opName = "file";
			
			if (!isFile) {
				opName = "folder " + newName;
			}
			
			String errText = "Error, failed to rename " + opName;
			String detail = RestClient.errorMessage(result);
			if (!TextUtils.isEmpty(detail)) {
				errText = errText + ", " + detail;
			}
			
			Toast.makeText(activity, errText, Toast.LENGTH_SHORT).show();
			log("updateRenameNodeResults: " + errText);
			refreshQuietly();
			return;
		}
		
		String opName = "file";
		
		if (!isFile) {
			opName = "folder";
		}
		
		// Must come before refreshQuietly, because an offline refresh reloads only from the cache
		// and would otherwise show the old name.
		app.updateFileNameInSecureRepository(activity, DocFile.TYPE_FAVORITE, docId, newName);
		
		log("updateRenameNodeResults: successfully renamed " + (isFile ? opName : opName + " " + newName));
		String infoText= "Renamed " + opName + " " + newName;
		Toast.makeText(activity, infoText, Toast.LENGTH_SHORT).show();	
		refreshQuietly();				
	}
		
	/**
	 * Sends action 13 against a synthetic root entry rather than a specific file.
	 */
	void requestFavoritesValidation(boolean displayProgress) {
		startFileAction(displayProgress, 13, createRootFolder());
	}
	
	boolean canRefresh() {
		boolean doRefresh = false;
		
		// The && skips getLoginState when the network check fails, and a login state of 0 or below
		// blocks the server request.
		if (app.checkNetworkOrWarn(activity) && (app.getLoginState(activity) > 0)) {
			doRefresh = true;
		}
		
		return doRefresh;
	}
	
	void reloadFavorites() {
		refreshFavorites(false);
	}
	
	/**
	 * When the server can't be used, the list is still rebuilt from the cache, so the view updates
	 * offline.
	 */
	void refreshOrReload(boolean displayProgress) {
		if (canRefresh()) {
			requestFavoritesValidation(displayProgress);
		} else {
			reloadFavorites();
		}
	}
	
	/**
	 * Shows progress while validating; refreshQuietly is the same path without it.
	 */
	public void refreshFromServer() {
		refreshOrReload(true);
	}
	
	void refreshQuietly() {
		refreshOrReload(false);
	}
	
	/**
	 * Requires app.getFavoritesTree() to be non-null, since its name is read first for the header.
	 * Listeners are set again on each call, replacing earlier ones.
	 */
	void bindListView() {
		String path = app.getFavoritesTree().getName();
		TextView v = (TextView) rootView.findViewById(R.id.folder_name_view);
		v.setText(path);	

		adapter = createAdapter();
		if (null == adapter) {
			return;
		}

		listView.setAdapter(adapter);
		v = (TextView) rootView.findViewById(R.id.folder__empty_list_view);
		listView.setEmptyView(v);

		// A tap on a file row starts action 1 with progress and rebinds the list; folder rows do
		// nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int i, long id) {
				// first entry is the current dir
				int offset = 1;
				
				// The first list position is not a tree node, so positions above 0 shift down by
				// one: row 3 maps to node 2, and row 0 stays 0.
				if (i > 0) {
					i = i - offset;
				}			
				BrowserEntry browserEntry = app.getFavoritesTree().getNodes().get(i);
				if (browserEntry instanceof FileEntry) {
					startFileAction(true, 1, browserEntry);
					bindListView();
				}
	        }
	    });
	    
	    // The long-click listener goes on the inner ListView. It stores the adjusted index in
	    // selectedPosition, which the menu handler reads instead of the menu info.
	    listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	public boolean onItemLongClick(AdapterView<?> arg0, View v, int i, long id) {
	    		// first is parent dir
	    		int offset = 1;
	    		if (i > 0) {
	    			i = i - offset;
	    		}
	    		selectedPosition = i;
	    		activity.openContextMenu(listView);
	    		return true;
	    	}
	    });
	    
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Offline, the spinner is ended directly and no refresh starts.
				if (app.checkNetworkOrWarn(activity)) {										
					refreshFromServer();
				} else {
					listView.onRefreshComplete();
				}
			}
	    });
		
		// Lets the long press open the file menu; onResume and onPause register and unregister it
		// again.
		registerForContextMenu(listView);
	}
	
	/**
	 * Returns null when the application has no favorites tree, which stops bindListView before it
	 * attaches an adapter or listeners.
	 */
	FolderAdapter createAdapter() {
		FolderAdapter adapter = null;
		NodeTree nodeTree = app.getFavoritesTree();
		
		if (null == nodeTree) {
			return adapter;
		}
		
		adapter = new FolderAdapter(getActivity(), R.layout.folder_view_vs_list_entry, app);
		return adapter;
	}
	
	public Activity getHostActivity() {
		return activity;
	}
	
	public BisApplication getApp() {
		return app;
	}

	/**
	 * Acts only on the long-pressed row. It returns false for a negative position, a missing node,
	 * a folder, a null activity or no network, so every case below has a file entry and
	 * connectivity. Unknown item ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		BrowserEntry entry = null;

		int index = selectedPosition;
		if (index < 0) {
			return false;
		}

		NodeTree tree = app.getFavoritesTree();
		entry = tree.getNode(index);
		if (null == entry) {
			return false;
		}

		if (!entry.isFile()) {
			return false;
		}
		
		if (null == activity) {
			return false;
		}

		if (!app.checkNetworkOrWarn(activity)) {
			return false;
		}

		switch (item.getItemId()) {
		case R.id.file_versions:
			app.runVersionsTask(this, entry);
			return true;
			
		case R.id.file_share:
			app.openEntry(activity, entry);
			return true;
			
		case R.id.file_export:
			if (!app.checkNetworkOrWarn(activity)) {
				return true;
			}
			startFileAction(true, 9, entry);
			return true;
			
		// onCreateContextMenu relabels this item as remove-from-favorites, so here it removes the
		// entry.
		case R.id.file_add_to_favorites:
			removeFromFavorites(entry);
			return true;
			
		case R.id.rename_file:
			// The dialog gets the row position rather than the entry, and showRenameDialog returns
			// without a dialog when offline.
			showRenameDialog(selectedPosition);
			return true;		
			
		case R.id.delete_file:
			app.confirmDelete(activity, entry);
			return true;

		case R.id.file_fax:
			startFileAction(true, 10, entry);
			return true;
			
        default:
            return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();;
		// The application context must be a BisApplication. The title serves as both the tree's
		// title and its header text.
		app = (BisApplication)activity.getApplicationContext();

		this.title = getString(R.string.title_section_favorites);
	}
	
	/**
	 * Inflates the shared file menu and retitles the favorites item with the remove wording. It
	 * shows the fax item only when fax is enabled and makes versions visible, but only when the
	 * favorites item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (null == activity) {
			return;
		}

		MenuInflater inflater = activity.getMenuInflater();
		menu.setHeaderTitle("File");
		inflater.inflate(R.menu.file_entry_context_menu, menu);
		
		MenuItem item = menu.findItem(R.id.file_add_to_favorites);
		if (null != item) {
			item.setEnabled(true);
			item.setVisible(true);
			Resources res = getResources();
			String text = res.getString(R.string.context_menu_file_remove_from_favorites_desc);
			item.setTitle(text);
			
			item = menu.findItem(R.id.file_fax);
			if (null != item) {
				if (!app.isFaxEnabled()) {
					item.setEnabled(false);
					item.setVisible(false);
				} else {
					item.setEnabled(true);
					item.setVisible(true);
				}
				
				item = menu.findItem(R.id.file_versions);
				item.setEnabled(true);
				item.setVisible(true);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
		// listView must be set before refreshFavorites, which ends its spinner and binds to it.
		listView = (PullToRefreshListView)rootView.findViewById(R.id.favorites_list_view);		
		boolean initLocalData = true;
		refreshFavorites(initLocalData);
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (null != listView) {
			unregisterForContextMenu(listView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		app.checkNetworkOrWarn(activity);
		// Refreshes quietly on every resume, but not while the application reports a server task
		// running.
		if (!app.isTaskRunning()) {
			refreshQuietly();
		}
		
		if (null != listView) {
			registerForContextMenu(listView);
		}
	}
}
