/*
 * Lists the current user's stored files, lets the user check some or all of them, and deletes the
 * checked ones after a confirmation. The constructor loads files from SecureFileMgr for the app's
 * username and server, wires the header checkbox and both buttons, then builds the list. The
 * DocFile checked flags are the state shared by the rows, the header box and the delete path.
 * After a confirmed delete, the settings fragment refreshes its cache text.
 */
package com.weltatia.verosync.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.ArrayList;
import java.util.List;

public class ManageFilesDialog extends Dialog {

	List<DocFile> files;
	Context context = null;
	/**
	 * Lets the anonymous listeners below dismiss this outer dialog by name.
	 */
	Dialog dialog = this;
	DocFileAdapter adapter;
	com.weltatia.verosync.SettingsFragment settingsFragment;
	BisApplication app;
	CheckBox deleteAllBox;

	/**
	 * context must be a FragmentActivity, because populateList casts it for the adapter.
	 */
	public ManageFilesDialog(Context context, BisApplication app, com.weltatia.verosync.SettingsFragment settingsFragment) {
		super(context);
		this.context = context;
		this.app = app;
		this.settingsFragment = settingsFragment;

		// Must run before populateList, which wraps files in the adapter.
		loadFiles();

		this.setContentView(R.layout.settings_manage_files_list);
		this.setTitle(R.string.settings_manage_files_dialog_title);

		deleteAllBox = (CheckBox)this.findViewById(R.id.cbDeleteHdr);
		deleteAllBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CheckBox checkBox = (CheckBox) view;

				// Only the model flags change here; building a new adapter afterwards makes every
				// row show them.
				setAllChecked(checkBox.isChecked());

				if (checkBox.isChecked()) {
					Toast.makeText(context, "Selected all files", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "Deselected all files", Toast.LENGTH_SHORT).show();
				}
				
				populateList();
			}
		});

		final Button doneButton = (Button) this.findViewById(R.id.btn_settings_manage_files_list_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final Button deleteButton = (Button) this.findViewById(R.id.btn_settings_manage_files_list_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (countChecked() == 0) {
					Toast.makeText(context, "No files to delete", Toast.LENGTH_SHORT).show();
				}
				else {
					confirmDelete();
				}
				// This dialog closes on both paths; the confirmation is a separate AlertDialog
				// that stays open, and its positive button does the delete.
				dialog.dismiss();
			}
		});

		this.populateList();
	}

	void populateList() {
		// Each call makes a new adapter over the same files list, so checked states survive the
		// rebuild.
		adapter = new DocFileAdapter((FragmentActivity)context, settingsFragment, app, R.layout.settings_manage_files_entry, 0, files);
		ListView listView = (ListView) this.findViewById(R.id.lv_settings_manage_files_list);
		listView.setAdapter(adapter);
	}

	void setAllChecked(boolean beChecked) {
		for (DocFile f : files) {
			f.setChecked(beChecked);
		}
	}

	int countChecked() {
		int count = 0;
		// Reads the adapter's list, which is the files field itself.
		List<DocFile> files = adapter.getItems();
		
		for (DocFile f : files) {
			if (f.isChecked())
				count++;
		}
		return count;
	}

	/**
	 * Returns the number of checked files passed to removeFile, one call per file with its docId
	 * and the current username and server.
	 */
	int deleteChecked() {
		int totalDeleted = 0;
		
		SecureFileMgr fileMgr = new SecureFileMgr(app, context);
		List<DocFile> files = adapter.getItems();
		
		for (DocFile f : files) {
			if (f.isChecked()) {
				totalDeleted++;
				fileMgr.removeFile(app.getUsername(), app.getServerName(), f.docId); 
			}
		}
		
		return totalDeleted;
	}
	
	void loadFiles() {
		SecureFileMgr fileMgr = new SecureFileMgr(app, context);
		files = new ArrayList<DocFile>();
		files = fileMgr.getFiles(app.getUsername(), app.getServerName(), -1, true);
	}

	void confirmDelete() {
		int size = countChecked();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The count is taken when the question is built: 1 reads "1 file", 3 reads "3 files".
		builder.setTitle(context.getResources().getString(R.string.pref_title_manage_file_info))
		.setCancelable(true)
		.setMessage("\nAre you sure you want to delete " + size + " file" + (size == 1 ? "" : "s") + "?\n")
		.setPositiveButton(context.getResources().getString(R.string.okay_desc), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int deleted = deleteChecked();
				String msg = "Deleted " + deleted + " file" + (deleted == 1 ? "" : "s");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				
				// Refreshes the settings screen's cache text once files are removed.
				settingsFragment.updateCacheText();
				
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(context.getResources().getString(R.string.cancel_desc),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
