/*
 * Fills each row of a shared folder's member list with the member's name and status text, greys
 * out pending members and shows an unsubscribe icon. With canUnsubscribe set, every row shows the
 * icon; otherwise only the signed-in user's own row does. Touching the icon opens an
 * UnshareUserDialog for the member bound to that row, found through a ViewHolder stored both as
 * the row's tag and on the icon.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class ShareMemberAdapter extends ArrayAdapter<ShareMember> {

	private LayoutInflater inflater;

	int layoutResource;

	FragmentActivity activity;

	List<ShareMember> items;

	BisApplication app;

	Resources resources;

	int selectorDrawable = R.drawable.list_selector_pressed_holo_dark;

	BrowserEntry sharedFolder;
	
	/**
	 * SharedFolderOptionsDialog passes whether the signed-in user owns the folder.
	 */
	boolean canUnsubscribe;

	public ShareMemberAdapter(FragmentActivity activity, BisApplication app, int resource, int textViewResourceId, List<ShareMember> objects, BrowserEntry sharedFolder, boolean canUnsubscribe) {
		super(activity, resource, textViewResourceId, objects);
		this.layoutResource = resource;
		this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.items = objects;
		this.app = app;
		this.resources = activity.getResources();
		this.sharedFolder = sharedFolder;
		this.canUnsubscribe = canUnsubscribe;
	}
	
	/**
	 * view is the unsubscribe icon; its tag is the holder set during binding, so holder.member is
	 * the member the row shows now.
	 */
	void showUnsubscribeDialog(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		(new UnshareUserDialog(this.activity, this.app, this.sharedFolder, holder.member)).show();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {

			rowView = this.inflater.inflate(this.layoutResource, null);
			holder = new ViewHolder();

			holder.name = (TextView) rowView.findViewById(R.id.shared_folder_options_entry_name); 
			holder.description = (TextView) rowView.findViewById(R.id.shared_folder_options_entry_desc);
			holder.layout = (ViewGroup) rowView.findViewById(R.id.shared_folder_options_entry_layout);
			holder.unsubscribeIcon = (ImageView) rowView.findViewById(R.id.shared_folder_options_entry_icon_unsubscribe);
			holder.icon = (ImageView) rowView.findViewById(R.id.shared_folder_options_entry_icon);
			
			rowView.setTag(holder);
			
			// Acts on ACTION_DOWN and returns true to consume the press, so the dialog opens as
			// soon as the icon is pressed; every other action returns false.
			holder.unsubscribeIcon.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					boolean handled = false;  
					      
					switch (event.getAction()){
			           
					    case MotionEvent.ACTION_DOWN:
			            	
			            	ShareMemberAdapter.this.showUnsubscribeDialog(view);
			                handled = true;
			                break;
			           
			            default:
			            	handled = false;
			            	break;
					}
			 
					return handled;
					}
			 
			});


		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		if (items != null) {
			ShareMember selItem = items.get(position);

			// The username comparison ignores case and expects getUsername to be non-null.
			if (this.canUnsubscribe) {
				holder.unsubscribeIcon.setVisibility(View.VISIBLE);
			}
			else if (app.getUsername().equalsIgnoreCase(selItem.getUserId())) {
				holder.unsubscribeIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.unsubscribeIcon.setVisibility(View.INVISIBLE);
			}

			holder.name.setText(selItem.getName());
			holder.description.setText(selItem.getStatusText());

			// Pending rows are disabled and tinted grey at alpha 150; the else branch undoes both,
			// because a recycled row may carry them from a pending member.
			if (selItem.isPending()) {
				holder.name.setEnabled(false);
				holder.description.setEnabled(false);
				holder.icon.setEnabled(false);
				holder.icon.setColorFilter(Color.argb(150, 200, 200, 200));
			}
			else {
				holder.name.setEnabled(true);
				holder.description.setEnabled(true);
				holder.icon.setEnabled(true);
				holder.icon.setColorFilter(null);
			}
			
			holder.member = selItem;

			holder.name.setTag(holder);
			holder.description.setTag(holder);
			// The icon's tag is what showUnsubscribeDialog reads to find the member.
			holder.unsubscribeIcon.setTag(holder);
		}

		return rowView;
	}

	private class ViewHolder {

		TextView name;
		TextView description;
		ViewGroup layout; 
		ImageView icon; 
		ImageView unsubscribeIcon;
		ShareMember member;
	}

}
