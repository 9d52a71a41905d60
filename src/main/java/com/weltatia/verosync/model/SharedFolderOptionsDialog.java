/*
 * Lists the members of a shared folder in a dialog titled with the folder's name. The owner is the
 * first member flagged as such; when that id matches the signed-in username, case ignored, the
 * unshare and invite buttons appear, and the same isOwner flag lets the adapter show unsubscribe
 * icons on every row. Unshare closes this dialog and opens UnshareFolderDialog once the network
 * check passes; invite marks the app invitable and opens the share activity.
 */
package com.weltatia.verosync.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class SharedFolderOptionsDialog extends Dialog {

	List<ShareMember> members;
	Context context = null;
	Dialog dialog = this;
	ShareMemberAdapter adapter;
	BrowserEntry sharedFolder;
	ListView membersList;
	BisApplication app;
	boolean isOwner;

	/**
	 * context is cast to FragmentActivity for the adapter and to Activity when unsharing, so it
	 * must be both.
	 */
	public SharedFolderOptionsDialog(Context context, BisApplication app, BrowserEntry sharedFolder, List<ShareMember> members) {
		super(context);
		this.context = context;
		this.app = app;
		this.sharedFolder = sharedFolder;
		this.members = members;

		this.setContentView(R.layout.shared_folder_options_list);
		this.setTitle(context.getResources().getString(R.string.share_folder_options_dlg_title_prefix_desc) + " \"" + sharedFolder.getName() + "\"");

		membersList = (ListView) this.findViewById(R.id.lv_shared_folder_options_list);

		final Button doneButton = (Button) this.findViewById(R.id.btn_shared_folder_options_done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				dialog.dismiss();
			}
			
		});

		Button removeFolderButton = (Button)this.findViewById(R.id.btn_shared_folder_unshare); 
		Button inviteButton = (Button)this.findViewById(R.id.btn_shared_folder_invite_more); 

		// Null when no member is flagged owner, and then both buttons stay hidden.
		String ownerId = getOwnerId();

		if (ownerId != null && app.getUsername().equalsIgnoreCase(ownerId)) {
			this.isOwner = true;
			removeFolderButton.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.VISIBLE);
			
			removeFolderButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// This dialog closes first, then the unshare dialog opens over the activity.
					dialog.dismiss();
					showUnshareDialog(sharedFolder, members);
				}
				
			});
			
			inviteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The invitable flag is set before the share activity opens.
					app.setInvitable(true);
					app.openShareActivity(context, sharedFolder, 1);
					dialog.dismiss();
				}
				
			});
		}
		else {
			removeFolderButton.setVisibility(View.INVISIBLE);
			inviteButton.setVisibility(View.INVISIBLE);
			this.isOwner = false;
		}

		// Runs after isOwner is set, because the adapter receives that value.
		this.populateList();
	}
	
	/**
	 * Returns null, showing no dialog, when checkNetworkOrWarn finds no network. The context must
	 * be an Activity.
	 */
	UnshareFolderDialog showUnshareDialog(BrowserEntry folder, List<ShareMember> members) {
		UnshareFolderDialog dialog = null;

		if (app.checkNetworkOrWarn((Activity)this.context)) {
			dialog = new UnshareFolderDialog((Activity)this.context, app, folder, members);
			dialog.show();
		}
		
		return dialog;
	}

	void populateList() {
		adapter = new ShareMemberAdapter((FragmentActivity)context, app, R.layout.shared_folder_options_entry, 0, this.members, sharedFolder, this.isOwner);
		this.membersList.setAdapter(adapter);
	}
	
	/**
	 * Returns the id of the first owner in list order, or null.
	 */
	String getOwnerId() {
		for (ShareMember member : this.members) {
			if (member.isOwner()) {
				return member.getUserId();
			}
		}
		return null;
	}

}
