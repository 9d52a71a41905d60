/*
 * Fills each row of the manage-files list from a DocFile: name, size text, an icon chosen by
 * extension, a star overlay for favorites and a checkbox bound to the file's checked flag. Rows
 * are recycled: a ViewHolder made when a row is first inflated is kept as its tag, and each
 * getView call rebinds it to the file at that position. Listeners are set only once per inflated
 * row, so the checkbox finds its current file through the holder in its tag rather than through a
 * captured variable.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class DocFileAdapter extends ArrayAdapter<DocFile> {
	
    private LayoutInflater inflater;
    
    int layoutResource;
    
    FragmentActivity activity;
    
    /**
     * The same list handed to ArrayAdapter; getItems exposes it so ManageFilesDialog counts and
     * deletes from exactly what the rows show.
     */
    List<DocFile> items;
    
    BisApplication app;
    
    Resources resources;
    
    com.weltatia.verosync.SettingsFragment settingsFragment;
    
	/**
	 * resource is the row layout inflated in getView; textViewResourceId only goes to
	 * ArrayAdapter.
	 */
	public DocFileAdapter(FragmentActivity activity, com.weltatia.verosync.SettingsFragment settingsFragment, BisApplication app, int resource, int textViewResourceId, List<DocFile> objects) {
		super(activity, resource, textViewResourceId, objects);
		this.layoutResource = resource;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.activity = activity;
	    this.items = objects;
	    this.app = app;
	    this.settingsFragment = settingsFragment;
	    this.resources = activity.getResources();
	}
	
	public List<DocFile> getItems() {
		return this.items;
	}
	
	 public View getView(int position, View convertView, ViewGroup parent) {
	     
         ViewHolder holder;
         View rowView = convertView;
      
         // A null convertView means there is no row to reuse, so a new one is inflated and its
         // child views are looked up once and cached in the holder.
         if (rowView == null) {
             
             rowView = inflater.inflate(layoutResource, null);
             holder = new ViewHolder();

             holder.nameView = (TextView) rowView.findViewById(R.id.settings_manage_files_entry_file_name);             
             holder.sizeView = (TextView) rowView.findViewById(R.id.settings_manage_files_entry_file_size);
             holder.checkBox = (CheckBox) rowView.findViewById(R.id.settings_manage_files_entry_delete_cb);
             holder.icon 	 = (ImageView) rowView.findViewById(R.id.settings_manage_files_entry_icon);
             holder.iconOverlay = (ImageView) rowView.findViewById(R.id.settings_manage_files_entry_icon_overlay);
             
             rowView.setTag(holder);
             
             
             holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
				}
            	 
             });
             
             holder.sizeView.setOnClickListener(new View.OnClickListener() {
            	 
 				@Override
 				public void onClick(View view) {
 				}
            	 
              });
             
             
             
             // The click arrives after the box has toggled, so isChecked is the new state; it is
             // written to whichever file the row is bound to now, taken from the holder tagged
             // onto the box during binding.
             holder.checkBox.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                 public void onClick(View view) {

                	 DocFile docFile;
                     ViewHolder clickedHolder;
                     CheckBox checkBox;
                     
                     checkBox = (CheckBox) view;
                     clickedHolder = (ViewHolder) checkBox.getTag();
                     docFile = clickedHolder.file;
                     docFile.setChecked(checkBox.isChecked());
                 }
               });

         } else {
             holder = (ViewHolder) rowView.getTag();
         }
 
         if (items != null) {
	         DocFile docFile = items.get(position);
	
	         holder.nameView.setText(docFile.getName());
	         
	         holder.sizeView.setText(docFile.getSizeText());
	         // getExtension returns null for names without a dot, and that null goes straight to
	         // getFileIcon.
	         holder.icon.setImageDrawable(app.getFileIcon(activity, docFile.getExtension(), false));
	         
	         // Both branches set the overlay because a recycled row may still show the star of its
	         // previous file; INVISIBLE keeps the overlay's space in the layout.
	         if (docFile.docType == DocFile.TYPE_FAVORITE) {
	        	 holder.iconOverlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_hollow));
	        	 holder.iconOverlay.setVisibility(View.VISIBLE);
	        	 
	         }
	         else {
	        	 holder.iconOverlay.setVisibility(View.INVISIBLE);
	         }
	         
	         holder.icon.setVisibility(View.VISIBLE);
	         
	         
	         holder.file = docFile;
	         
	         // setChecked does not fire the OnClickListener, so restoring the model's state here
	         // never writes back to the file.
	         holder.checkBox.setChecked(docFile.isChecked());
	         
	         // Tagging on each bind keeps the current holder reachable from the child views that
	         // listeners receive.
	         holder.checkBox.setTag(holder);
	         holder.nameView.setTag(holder);
	         holder.sizeView.setTag(holder);
	         holder.icon.setTag(holder);
         }

         return rowView;
     }

     private class ViewHolder {
    	DocFile file;	 
    	TextView nameView;
         TextView sizeView;
         CheckBox checkBox;
         ImageView icon;
         ImageView iconOverlay;
     }

}
