/*
 * Adapter for an auto-complete field that lists ErrorDetails entries whose display name starts
 * with the typed text, or whose full name does when the display name is empty. The filter scans
 * the whole items list on a worker thread and passes the matches to publishResults, which swaps
 * them into filtered on the UI thread. getCount, getItem and getView all read filtered rather than
 * the list given to the superclass. Until a filter result is published, filtered is empty and the
 * dropdown has no rows.
 */
package com.weltatia.verosync.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter implements Filterable {
    private LayoutInflater inflater;
    Activity activity;
    List<ErrorDetails> items;
    /**
     * Starts empty, so the adapter reports zero rows until the first match list is published. It
     * is only ever replaced as a whole and never edited in place.
     */
    List<ErrorDetails> filtered = new ArrayList<ErrorDetails>();
    BisApplication app;
    int layoutResId;

    /**
     * Position refers to the filtered list, so it matches the row shown in the dropdown, not an
     * index into items.
     */
    public ErrorDetails getContact(int position) {
        return filtered.get(position);
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        ErrorDetails contact;
    }

    public AutoCompleteAdapter(Activity activity, BisApplication app, int resource,
            int textViewResourceId, List<ErrorDetails> items) {
        super(activity, resource, textViewResourceId, items);
        this.layoutResId = resource;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        this.app = app;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();

                // A null constraint, or a null or empty items list, leaves values null and count
                // zero. publishResults then keeps the old filtered list and invalidates the view.
                if (constraint != null) {
                    if (items != null && items.size() > 0) {

                        // Case-insensitive prefix match on the display name, or on the full name when
                        // the display name is empty.
                        String keyword = constraint.toString().toLowerCase();

                        List<ErrorDetails> matches = new ArrayList<ErrorDetails>();

                        // An exception from any contact ends the scan early instead of failing the
                        // whole filter run.
                        try {

                            for (ErrorDetails contact : items) {
                                String contactName;
                                // With keyword "jo", a contact whose display name is "John Smith"
                                // matches, because "john smith" starts with "jo". A contact with
                                // an empty display name is tested on its full name instead.
                                if(contact.getDisplayName().length() > 0) {
                                    contactName = contact.getDisplayName();
                                } else {
                                    contactName = contact.getFullName();
                                }
                                if (!TextUtils.isEmpty(contactName)
                                        && contactName.toLowerCase().startsWith(keyword)) {
                                    matches.add(contact);
                                }
                            }
                        }
                        catch(Exception e) {
                            // keep the matches found so far
                        }
                        oReturn.values = matches;
                        oReturn.count = matches.size();
                    }
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list changes here, on the UI thread, together with the notification.
                if (results != null && results.values != null) {
                    filtered = (List<ErrorDetails>) results.values;
                }
                // A zero count, including the null-constraint case, calls notifyDataSetInvalidated
                // instead of notifyDataSetChanged, so the view is told the data is no longer
                // valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Row views are inflated only when none is recycled, and the holder stored as the tag
            // avoids repeating findViewById on reuse.
            convertView = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.auto_complete_entry_one);
            holder.text2 = (TextView) convertView.findViewById(R.id.auto_complete_entry_two);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (filtered != null) {
            ErrorDetails contact = filtered.get(position);
            holder.text1.setText(contact.getDisplayName());
            if (contact.getItemCount() > 1) {
                holder.text2.setText("contact has several addresses");
            }
            else {
                holder.text2.setText(contact.getFirstItem().getValue());
            }
            holder.contact = contact;
        }
        return convertView;
    }
}
