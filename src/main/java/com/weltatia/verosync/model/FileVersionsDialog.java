/*
 * A dialog titled with the entry's name that lists the application's stored file versions through
 * FileVersionAdapter and closes on its Done button. The versions list is read once, when the
 * dialog is built.
 */
package com.weltatia.verosync.model;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class FileVersionsDialog extends Dialog {

	BisApplication app;
	BrowserEntry owner;
	List<VersionInfo> versions;
	FileVersionAdapter adapter;
	Context context = null;
	/**
	 * Refers to this dialog so the inner click listener can dismiss it.
	 */
	Dialog dialog = this;

	public FileVersionsDialog(Context context, BisApplication app,
			BrowserEntry owner) {
		super(context);

		this.context = context;

		this.app = app;
		this.owner = owner;
		// The content view must be set before findViewById below can find the button and the list.
		setContentView(R.layout.file_versions_list);
		setTitle(owner.getName());

		versions = app.getFileVersions();

		findViewById(R.id.btn_file_versions_done)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		populateList();
	}

	void populateList() {
		// The context given to the constructor must be a FragmentActivity, or this cast throws
		// ClassCastException.
		adapter = new FileVersionAdapter((FragmentActivity) this.context, app,
				R.layout.file_versions_entry, 0, versions, owner);
		ListView lv = (ListView) findViewById(R.id.lv_file_versions_versions_list);
		lv.setAdapter(adapter);
	}
}
