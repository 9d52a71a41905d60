/*
 * Fills the settings screen with the account's server, user name, SSL flag and cache usage, and
 * wires taps to unlinking, cache management, licenses and log sending. onCreate stores the
 * activity and application. onCreateView needs both: it looks up the views, creates the cache
 * store and attaches the listeners. Unlinking asks for confirmation, clears the account and opens
 * SetUpActivity.
 */
package com.weltatia.verosync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.model.ManageFilesDialog;
import com.weltatia.verosync.model.SecureFileMgr;

public class SettingsFragment extends SherlockFragment {
	BisApplication app;
	Activity activity;
	View rootView;
	TextView serverText;
	TextView usernameText;
	TextView unlinkText;
	RelativeLayout unlinkLayout;
	RelativeLayout manageFilesLayout;
	RelativeLayout licensesLayout;
	RelativeLayout supportLayout;
	TextView sslStatusText;
	TextView versionText;
	TextView copyrightText;
	TextView manageFilesDescText;
	/**
	 * Static so the button handlers built inside confirmUnlink can reach and hide the dialog
	 * created after them; it always refers to the latest dialog.
	 */
	static AlertDialog confirmDialog = null;
	SecureFileMgr cacheStore;
	int timeoutSeconds = 60;
	
	void openSetUpActivity() {	
		Intent intent = new Intent().setClass(this.activity, SetUpActivity.class);
		// CLEAR_TOP removes activities above SetUpActivity when it is already in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Reloads the account first so the dialog title shows the current user name. OK unlinks and
	 * then opens setup, while Cancel only hides the dialog.
	 */
	void confirmUnlink() {	
		app.loadAccount(activity);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(app.getUsername())
		.setCancelable(true)
		.setMessage("\n" + "Unlink device from this account" + "?\n")
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						confirmDialog.hide();
						
						app.unlinkAccount(activity);
						
						openSetUpActivity();
				}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmDialog.hide();
		}});
		confirmDialog = builder.create();				
		confirmDialog.show();
	}
	
	/**
	 * Returns unless the cache store, the description view and the application are all set, so it
	 * does nothing before onCreateView. A file count of 0 or less shows "cache is empty";
	 * otherwise it shows "cache using " followed by the formatted total size for this user and
	 * server.
	 */
	public void updateCacheText() {
		if (null == this.cacheStore) {
			return;
		}
		
		if (null == this.manageFilesDescText) {
			return;
		}
		
		if (null == this.app) {
			return;
		}
		
		String desc;
		
		int count = this.cacheStore.getFileCount(app.getUsername(), app
				.getServerName());

		if (count <= 0) {
			desc = "cache is empty";
		} else {
			String size = this.cacheStore.formatTotalSize(app
					.getUsername(), app.getServerName());
			desc = "cache using " + size;
		}

		this.manageFilesDescText.setText(desc);
	}

	/**
	 * Opens the manage-files dialog only when the application reports at least one cached file,
	 * and passes this fragment to the dialog.
	 */
	void showManageFilesDialog() {
		int count = app.getCachedFileCount(this.activity);
		if (count <= 0) {
			app.showMessage(activity, "Cache is empty");
			return;
		}

		ManageFilesDialog dlg = new ManageFilesDialog(this.activity, app, this);
		dlg.show();
	}
	
	void showLicenses() {
		app.showLicenses(this.activity);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (BisApplication)activity.getApplicationContext();
    }

	// OnCreateView fragment from the layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);		
		serverText = (TextView)rootView.findViewById(R.id.settings_server);
		usernameText = (TextView)rootView.findViewById(R.id.settings_username);
		unlinkText = (TextView)rootView.findViewById(R.id.tvSettingsUnlinkAccount);
		sslStatusText = (TextView)rootView.findViewById(R.id.tvSettingsUseSsl);
		unlinkLayout = (RelativeLayout)rootView.findViewById(R.id.llUnlink);
		manageFilesLayout = (RelativeLayout)rootView.findViewById(R.id.llManageFiles);
		licensesLayout = (RelativeLayout)rootView.findViewById(R.id.llLicenses);
		
		versionText = (TextView)rootView.findViewById(R.id.settings_app_version);
		copyrightText = (TextView)rootView.findViewById(R.id.settings_app_copyright);
		manageFilesDescText = (TextView)rootView.findViewById(R.id.tvSettingsManageFilesDesc);
		supportLayout = (RelativeLayout)rootView.findViewById(R.id.rlsupport);
		// Created before updateCacheText, which returns early while cacheStore is null.
		cacheStore = new SecureFileMgr(app, activity);
		updateCacheText();

		// The text and its surrounding row both open the same confirmation.
		unlinkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmUnlink();				
			}			
		});

		unlinkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmUnlink();				
			}			
		});
		
		manageFilesLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showManageFilesDialog();
			}
		});
		
		licensesLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLicenses();
			}
		});
		
		this.supportLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A nonzero code from sendLogs is reported as an error reading the logs.
				int rc = app.sendLogs(activity);
				if (0 != rc) {
					app.showMessage(activity, "Error reading logs");
				}
			}
		});
		
		// Loads the stored account before the server, user name and SSL values are read into the
		// views.
		app.loadAccount(activity);
		if (null != serverText) {
			serverText.setText(app.getServerName());
		}
		if (null != usernameText) {
			usernameText.setText(app.getUsername());
		}
		
		if (null != sslStatusText) {
			if (app.useSsl()) {
			    sslStatusText.setText("yes");
			} else {
				sslStatusText.setText("no");
			}
		}

		versionText.setText("1.1.1003.00");
		copyrightText.setText("Copyright (c) 2014-2018 Example Software Ltd.");
		return rootView;
	}
}
