/*
 * Binds a list of file versions to rows that show each version's display name and how long ago it
 * was created. Row views are inflated once and reused. A holder stored on the row and on both text
 * views links a touch back to the version currently shown. Pressing either text view highlights
 * the row, and releasing it asks the application to run a server task on a copy of the owning file
 * set to that version's revision.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class FileVersionAdapter extends ArrayAdapter<VersionInfo> {

		/**
		 * Background shown while a row is pressed; resource 0 clears it.
		 */
		int highlightDrawable = (R.drawable.list_selector_pressed_holo_dark);

		/**
		 * Per-row cache of views plus the version currently bound, so reused rows skip new view
		 * lookups.
		 */
		private class FileEntryHolder {
				TextView fileNameView;
				TextView createdView;
				ViewGroup layout;
				VersionInfo entry;
		}

		BisApplication app;
		int layoutResource;
		private LayoutInflater inflater;
		FragmentActivity activity;
		List<VersionInfo> versions;
		Resources resources;
		/**
		 * The file whose versions are listed; onEntryClicked casts it to FileEntry.
		 */
		BrowserEntry owner;

		public FileVersionAdapter(final FragmentActivity activity,
						BisApplication app, int layoutResource,
						int textViewResourceId, final List<VersionInfo> objects,
						BrowserEntry owner) {
				super(activity, layoutResource, textViewResourceId, objects);
				this.layoutResource = layoutResource;
				inflater = ((LayoutInflater) activity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				this.activity = activity;
				this.versions = objects;
				this.app = app;
				resources = activity.getResources();
				this.owner = owner;
		}

		/**
		 * v is one of the row's text views, whose tag is the holder set during binding, so entry
		 * is the version shown when the touch ended.
		 */
		void onEntryClicked(View v) {
				FileEntryHolder entryHolder = (FileEntryHolder) v.getTag();
				VersionInfo entry = entryHolder.entry;
				// A copy, so that the list's own entry keeps the current version
				FileEntry version = ((FileEntry) owner).clone();
				// Only the copy's revision is changed before it is handed to the server task.
				version.setRevision(entry.getNumber());
				app.startServerTask(app.getCurrentFragment(), true, 1, version, null, null, false, null, null);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
				FileEntryHolder entryHolder;
				if (convertView == null) {
						convertView = inflater.inflate(layoutResource, null);
						entryHolder = new FileEntryHolder();
						entryHolder.fileNameView = (TextView) convertView
										.findViewById(R.id.file_versions_entry_file_name);
						entryHolder.createdView = (TextView) convertView
										.findViewById(R.id.file_versions_entry_file_created);
						entryHolder.layout = (ViewGroup) convertView
										.findViewById(R.id.file_versions_entry_layout);
						convertView.setTag(entryHolder);
						// Listeners are attached once per inflated view and read the holder from
						// the touched view's tag, so they follow whatever version the row is later
						// bound to.
						entryHolder.fileNameView
										.setOnTouchListener(new View.OnTouchListener() {
												public boolean onTouch(View v, MotionEvent event) {
														boolean processed = false;
														FileEntryHolder entryHolder = (FileEntryHolder) v
																		.getTag();
														switch (event.getAction()) {
														// Consuming ACTION_DOWN is what lets this view
														// receive the later UP or CANCEL of the same
														// gesture.
														case MotionEvent.ACTION_DOWN:
																entryHolder.layout
																				.setBackgroundResource(highlightDrawable);
																processed = true;
																break;
														// Releasing clears the highlight and then opens the
														// version.
														case MotionEvent.ACTION_UP:
																entryHolder.layout
																				.setBackgroundResource(0);
																onEntryClicked(v);
																processed = true;
																break;
														// Both end the gesture without opening anything, so
														// only the highlight is cleared.
														case MotionEvent.ACTION_CANCEL:
														case MotionEvent.ACTION_OUTSIDE:
																entryHolder.layout
																				.setBackgroundResource(0);
																processed = true;
																break;
														}
														return processed;
												}

										});
						// Same handling as the name view, so a touch on either text opens the
						// version.
						entryHolder.createdView
										.setOnTouchListener(new View.OnTouchListener() {
												public boolean onTouch(View v, MotionEvent event) {
														boolean processed = false;
														FileEntryHolder entryHolder = (FileEntryHolder) v
																		.getTag();
														switch (event.getAction()) {
														case MotionEvent.ACTION_DOWN:
																entryHolder.layout
																				.setBackgroundResource(highlightDrawable);
																processed = true;
																break;
														case MotionEvent.ACTION_UP:
																entryHolder.layout
																				.setBackgroundResource(0);
																onEntryClicked(v);
																processed = true;
																break;
														case MotionEvent.ACTION_CANCEL:
														case MotionEvent.ACTION_OUTSIDE:
																entryHolder.layout
																				.setBackgroundResource(0);
																processed = true;
																break;
														}
														return processed;
												}

										});
				} else {
						entryHolder = (FileEntryHolder) convertView.getTag();
				}
				// Binding also points both text views' tags at the holder, which the touch
				// handlers read.
				if (versions != null) {
						final VersionInfo entry = versions.get(position);
						entryHolder.fileNameView.setText(entry.getDisplayName());
						// BrowserEntry.timeAgo turns the version's date into relative text.
						entryHolder.createdView
										.setText(BrowserEntry.timeAgo(entry.getDate()));
						entryHolder.entry = entry;
						entryHolder.fileNameView.setTag(entryHolder);
						entryHolder.createdView.setTag(entryHolder);
				}

				return convertView;
		}

}
