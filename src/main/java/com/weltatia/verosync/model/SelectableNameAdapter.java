/*
 * Shows SelectableItem names in a list and gives the selected ones a highlight background.
 * setSelectedPosition marks one item by index and clears all others, and getView reads the flags
 * as it binds each recycled row through a ViewHolder kept in the row's tag.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class SelectableNameAdapter extends ArrayAdapter<SelectableItem> {
	
    private LayoutInflater inflater;
    
    int layoutResource;
    
    int textViewResourceId;
    
    FragmentActivity activity;
    
    List<SelectableItem> items;
    
    BisApplication app;
    
    Resources resources;
    
    /**
     * A color resource id, applied with setBackgroundResource.
     */
    int selectedBackground = R.color.holo_blue_light;
    
	public SelectableNameAdapter(FragmentActivity activity, BisApplication app, int resource, int textViewResourceId, List<SelectableItem> objects) {
		super(activity, resource, textViewResourceId, objects);
		this.layoutResource = resource;
		this.textViewResourceId = textViewResourceId;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.activity = activity;
	    this.items = objects;
	    this.app = app;
	    this.resources = activity.getResources();
	}
	
	/**
	 * Position 2 in a list of four selects only the third item; -1 or an index past the end clears
	 * them all. Rows show the change only when getView next runs.
	 */
	public void setSelectedPosition(int position) {
        int i = 0;
       
        for (SelectableItem item: items) {
            item.setSelected(i == position);
            i++;
        }
    }
	
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) {
     
         ViewHolder holder;
         View rowView = convertView;
      
         if (rowView == null) {
             
             rowView = inflater.inflate(layoutResource, null);
             holder = new ViewHolder();

             // The label id comes from the constructor, so any row layout with such a TextView
             // works.
             holder.label = (TextView) rowView.findViewById(textViewResourceId);

             rowView.setTag(holder);
         } else {
             holder = (ViewHolder) rowView.getTag();
         }

         if (items != null) {
	         SelectableItem selItem = items.get(position);
	
	         holder.label.setText(selItem.getName());
	         
	         if (selItem.isSelected()) {
	        	 holder.label.setBackgroundResource(selectedBackground);
	         }
	         else {
	        	 // Resource 0 removes the background; a recycled row may still carry the highlight
	        	 // of its previous item.
	        	 holder.label.setBackgroundResource(0);
	         }
	         holder.item = selItem;
         }

         return rowView;
     }

     private class ViewHolder {
        
         TextView label;
         SelectableItem item;
     }

}
