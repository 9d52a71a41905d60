package com.weltatia.verosync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.FolderAdapter2;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.model.FolderListing;
import com.weltatia.verosync.model.StackTraceReporter;
import com.weltatia.verosync.model.UpEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileBrowserActivity extends SherlockActivity {

	FolderAdapter2 adapter;

	Activity activity;

	ActionMode actionMode = null;

	ListView listView = null;

	int startCmdType = BisApplication.CMD_TYPE_NONE;

	int folderCmdType;

	BisApplication app;

	/**
	 * Action mode callback; leaving the action mode opens the setup screen
	 */
	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(R.string.file_browser_title);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (actionMode == mode) { // Calling actionMode.finish() calls this
										// method too
				actionMode = null;
				// Only the user's exit from the mode opens the setup screen; finishActionMode()
				// clears actionMode first, as the share that follows it opens that screen.
				openSetUp();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Joins the current path and the entry name without doubling the separator: "/" with "a.txt"
	 * gives "/a.txt", "/sdcard" with "a.txt" gives "/sdcard/a.txt". getCurrentPath() always starts
	 * with "/", so the path is never empty.
	 */
	String entryFullName(BrowserEntry entry) {
		String path = getCurrentPath();
		if (path.charAt(path.length() - 1) == '/') {
			path = path + entry.getName();
		} else {
			path = path + "/" + entry.getName();
		}
		return path;
	}

	/**
	 * Keeps a single action mode. onResume calls this every time, so the mode comes back after
	 * each return to this screen.
	 */
	public void showActionMode() {
		if (actionMode == null) {
			actionMode = startActionMode(new ActionModeCallback());
		}
	}

	/**
	 * Push a folder entry onto the browsing stack
	 */
	void pushFolder(int selectedIndex, String newFolderName) {
		FolderEntry f = FolderEntry.empty();
		f.setName(newFolderName);
		f.setId(selectedIndex);
		this.app.getLocalFolders().add(f);
	}

	/**
	 * Start the 'SetUp' activity to send the user files to a Verosync user
	 * account
	 */
	void shareFile(String fullName) {
		// The ACTION_SEND intent and its EXTRA_STREAM are handed to SetUpActivity, which forwards
		// them to MainActivity in goToMain().
		Intent intent = new Intent().setClass(this, SetUpActivity.class);

		File ff = new File(fullName);

		/*
		 * Resolve the mime type using the file extension.
		 */
		String extension = MimeTypeMap.getFileExtensionFromUrl(ff.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		// The extension map comes first. Only when it gives nothing is the application's extension
		// lookup used, and every branch ends in a non-empty type.
		if (TextUtils.isEmpty(mimeType)) {
			String fileExtension = this.app.getFileExtension(fullName);
			if (!TextUtils.isEmpty(fileExtension)
					&& this.app.isBinaryExtension(fileExtension)) {
				mimeType= BisApplication.DEFAULT_MIME_TYPE;

			} else {
				/*
				 * Try to resolve the mime type, falling back to the default
				 * one.
				 */
				mimeType = this.app.getMimeType(fileExtension);
				if (TextUtils.isEmpty(mimeType)) {
					mimeType=BisApplication.DEFAULT_MIME_TYPE;
				}
			}
		}

		intent.setType(mimeType);

		log("addFile: added new file: " + fullName);

		// Set before the activity starts, so the share is already flagged when the receiving
		// screen runs.
		this.app.setShareIntentPending(true);

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ff));

		startActivity(intent);
	}

	/**
	 * List the current local folder and store the listing in the application
	 * 
	 * @param folderName
	 * @param selectedIndex
	 */
	void listFolder(String folderName, int selectedIndex,
			String parentFolderName, int parentSelectedIndex) {

		// Lists the folder at getCurrentPath(), so the stack must already hold the target folder.
		// selectFolder pushes or pops before calling this.
		FolderEntry parent = new FolderEntry(parentFolderName);
		parent.setId(parentSelectedIndex);

		FolderListing folderListing = new FolderListing(parent);

		// set the name and selected index of the folder listing
		folderListing.setName(folderName);
		folderListing.setSelectedIndex(selectedIndex);

		File ff = new File(getCurrentPath());

		File[] children = ff.listFiles();

		// listFiles() returns null when the path is not a directory or cannot be listed. On
		// failure the stack change is reversed and the previous listing in the application stays
		// in place.
		if (!ff.canRead() || children == null) {
			if (folderCmdType == BisApplication.CMD_OPEN_FOLDER) {
				popFolder(selectedIndex, folderName);
			} else if (folderCmdType == BisApplication.CMD_FOLDER_UP) {
				pushFolder(selectedIndex, folderName);
			}
			if (ff.canRead() == false) {
				Toast.makeText(this, "Folder can't be read", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, "Operation not allowed",
						Toast.LENGTH_SHORT).show();
			}
			
			return;
		}

		// Ids start at 1, and hidden entries take no id, so the visible entries are numbered
		// without gaps. For [.hidden, a, b], a gets 1 and b gets 2.
		int index = 1;

		for (File child : children) {

			if (child.isHidden()) {
				continue;
			}

			if (child.isDirectory()) {

				folderListing.addEntry(FolderEntry.of(child.getName(), index));
				++index;

			} else {

				FileEntry fileEntry = new FileEntry();

				fileEntry.setId(index);
				fileEntry.setName(child.getName());
				fileEntry.setSize(child.length());
				fileEntry.setModified(new Date(child.lastModified()));

				folderListing.addEntry(fileEntry);
				++index;

			}
		}
		// The application's listing is replaced only after a successful read.
		this.app.setFolderListing(folderListing);
	}

	/**
	 * Remove the top folder entry from the browsing stack
	 * 
	 * @return -1 if the stack holds no more than one entry, else 0
	 */
	int popFolder(int selectedIndex, String selectedFolderName) {
		// At least one entry always stays on the stack. The arguments are not used.
		if (this.app.getLocalFolders().size() <= 1) {
			return -1;
		}

		this.app.getLocalFolders().remove(this.app.getLocalFolders().size() - 1);

		return 0;
	}

	/**
	 * actionMode is cleared before finish(), so onDestroyActionMode does not open SetUpActivity.
	 */
	void finishActionMode() {
		if (actionMode != null) {
			ActionMode mode = actionMode;
			actionMode = null;
			mode.finish();
		}
	}

	public void log(String logMsg) {
		if (app != null) {
			app.logWithTimestamp("FileBrowserActivity"
					+ logMsg);
		}
	}

	void openSetUp() {
		Intent intent = new Intent(this, SetUpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * The caller sets folderCmdType first. The stack is changed before listFolder reads the path, and
	 * the parent is then the entry just below the top.
	 */
	public void selectFolder(int selectedIndex, String folderName) {
		if (folderCmdType == BisApplication.CMD_OPEN_FOLDER) {
			pushFolder(selectedIndex, folderName);
		} else if (folderCmdType == BisApplication.CMD_FOLDER_UP) {
			popFolder(selectedIndex, folderName);
		} else if (folderCmdType == BisApplication.CMD_LIST_FOLDER) {
			// Great; no-op
		} else {
			log("selectFolder: Error, invalid svrCmdType: " + folderCmdType);

			Toast.makeText(
					this,
					"Error, failed to retrieve local device folder data, invalid cmd type",
					Toast.LENGTH_SHORT).show();
			return;
		}

		FolderEntry parent = getParentFolder();

		if (parent == null) {
			log("selectFolder: Error, null parent");

			Toast.makeText(
					this,
					"Error, failed to retrieve local device folder data, null parent",
					Toast.LENGTH_SHORT).show();
			return;
		}

		logCurrentPath();

		listFolder(folderName, selectedIndex, parent.getName(), parent.getId());

		refreshView();
	}

	FolderAdapter2 createAdapter() {
		return new FolderAdapter2(this, R.layout.folder_view_fs_list_entry,
				this.app);
	}

	void refreshView() {

		TextView folderName = (TextView) findViewById(R.id.folder_name_view);

		String folderNameStr;

		if (this.app.getFolderListing() != null) {
			folderNameStr = this.app.getFolderListing().getName();
		} else {
			folderNameStr = getRootFolderName();
		}

		// The root path "/" gets a readable label.
		if (folderNameStr.equalsIgnoreCase("/")) {
			folderNameStr = "Root Folder " + folderNameStr;
		}

		folderName.setText(folderNameStr);

		this.adapter = createAdapter();

		this.listView.setAdapter(this.adapter);

		/**
		 * The currentFolder list view for this folder is empty? Display a
		 * message to the user
		 */
		View emptyView = findViewById(R.id.folder__empty_list_view);
		this.listView.setEmptyView(emptyView);

		/**
		 * Handle item clicks: move up, open a folder or share a file
		 */
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the application's listing, so the adapter must show entries
				// in the same order.
				BrowserEntry item = FileBrowserActivity.this.app.getFolderListing()
						.getEntries().get(position);

				// This is tested before FolderEntry, so an up entry never takes the open-folder
				// path.
				if (item instanceof UpEntry) {
					folderCmdType = BisApplication.CMD_FOLDER_UP;
					selectFolder(item.getId(), item.getName());

				} else if (item instanceof FolderEntry) {
					folderCmdType = BisApplication.CMD_OPEN_FOLDER;

					String str = "WeltatiaVerosyncAppData";
					// The application's own data folder cannot be opened, whatever the case of its
					// name.
					if (str.compareToIgnoreCase(item.getName()) == 0) {
						Toast.makeText(activity,
								"Access denied, try another folder",
								Toast.LENGTH_SHORT).show();
						return;
					}

					selectFolder(item.getId(), item.getName());

				} else if (item instanceof FileEntry) {
					final String fullName = entryFullName(item);

					File ff = new File(fullName);
					if (ff.canRead() == false) { // Can't read this file
						Toast.makeText(activity,
								"Access denied, try another file",
								Toast.LENGTH_SHORT).show();

						return;
					} else if (ff.length() == 0) { // File data length is 0,
													// can't send a 0 byte file.
						Toast.makeText(activity,
								"File is 0 bytes, try another file",
								Toast.LENGTH_SHORT).show();

						return;
					}

					// When a file of the same name is already in the Verosync folder, the share
					// happens only after OK. refreshView below runs at once, without waiting for
					// the dialog.
					if (app.getMyFilesTree().containsFile(ff.getName())) {
						final Resources r = activity.getResources();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle(ff.getName())
								.setCancelable(true)
								.setMessage(
										"\n"
												+ "File already exists in Verosync folder, do you want to overwrite it?"
										+"\n")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finishActionMode();

												shareFile(fullName);
											}
										});
						builder.setNegativeButton(r
								.getString(R.string.cancel_desc),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {
						finishActionMode();

						shareFile(fullName);
					}
				} else {
					return;
				}

				refreshView();
			}
		};

		this.listView.setOnItemClickListener(onItemClickListener);

	}

	/**
	 * Init a listing of file system folder entries from the root of the
	 * selected hierarchy
	 * 
	 */
	void initRootFolder() {

		// Call this only after resetStack(), so that getCurrentPath() yields "/".
		int selectedIndex = BisApplication.ROOT_FOLDER_ID;

		String folderName = getRootFolderName();

		String parentFolderName = BisApplication.rootPath;
		int parentSelectedIndex = BisApplication.ROOT_PARENT_FOLDER_ID;

		FolderEntry parent = new FolderEntry(parentFolderName);
		parent.setId(parentSelectedIndex);

		FolderListing folderListing = new FolderListing(parent);

		// set the name and selected index of the folder listing
		folderListing.setName(folderName);
		folderListing.setSelectedIndex(selectedIndex);

		listFolder(folderName, selectedIndex, parentFolderName,
				parentSelectedIndex);
	}

	String getRootFolderName() {
		return getString(R.string.title_local_fs_root_folder);
	}

	/**
	 * Clears the browsing stack and resets it to a blank top entry followed
	 * by the root folder entry.
	 */
	void resetStack() {
		// Replaces the application's stack. Both entries pushed here are skipped by
		// getCurrentPath(), so the path after a reset is "/".
		this.app.setLocalFolders(new ArrayList<FolderEntry>());

		int selectedIndex = BisApplication.ROOT_PARENT_FOLDER_ID;
		String folderName = "";

		pushFolder(selectedIndex, folderName);

		selectedIndex = BisApplication.ROOT_FOLDER_ID;
		folderName = getRootFolderName();

		pushFolder(selectedIndex, folderName);
	}

	void logCurrentPath() {
		log("printPathToLog: current folder path: " + getCurrentPath());
	}

	/**
	 * Builds the path from the stack, skipping the top and root entries. [top, root, "sdcard",
	 * "DCIM"] gives "/sdcard/DCIM", and an empty stack gives "/".
	 */
	String getCurrentPath() {

		String path = "/";

		List<FolderEntry> folders = this.app.getLocalFolders();

		for (FolderEntry folder : folders) {

			if (folder.getId() == BisApplication.ROOT_PARENT_FOLDER_ID) {
				/*
				 * Don't append blank top folder to path
				 */
				continue;
			}

			if (folder.getId() == BisApplication.ROOT_FOLDER_ID) {
				/*
				 * Don't append the root folder to the path
				 */
				continue;
			}

			if (path.charAt(path.length() - 1) == '/') {
				path += folder.getName();
			} else {
				path += "/" + folder.getName();
			}
		}

		return path;
	}

	FolderEntry getParentFolder() {

		// Returns null while the stack holds fewer than MIN_FOLDER_STACK_SIZE entries.
		if (this.app.getLocalFolders().size() < BisApplication.MIN_FOLDER_STACK_SIZE) {
			return null;
		}

		return this.app.getLocalFolders().get(this.app.getLocalFolders().size() - 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        activity = this;

		this.app = (BisApplication) getApplicationContext();
		
		BisApplication.initialize();
		
		// Replaces the process-wide handler each time this screen is created.
		Thread.setDefaultUncaughtExceptionHandler(new StackTraceReporter(app.getStackTraceDir(), null));

		// Create stack if not initialized
		if (this.app.getFolderListing() == null) {
			resetStack();

			initRootFolder();
		}

		setContentView(R.layout.activity_file_browse);

		// Must come after setContentView, and before refreshView, which uses listView.
		this.listView = (ListView) findViewById(R.id.favorites_list_view);

		refreshView();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showActionMode();
	}
	
}
