/*
 * Adapts the application's current folder listing to rows of three kinds: files, an up entry and
 * folders. Each row is bound from listing.getEntries(), which sorts the listing's list in place,
 * so positions follow the sorted order. File rows show size and age plus an icon chosen by
 * extension and star state. Up and folder rows show only a name and a fixed icon. Clicks on a
 * row's checkbox or inner layout only record that row's position in selectedPosition.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import net.londatiga.android.QuickAction;

public class FolderAdapter2 extends ArrayAdapter<BrowserEntry> {

    private class FolderEntryHolder {
        TextView nameView;
        TextView detailView;
        ImageView iconView;
        BrowserEntry entry;
        CheckBox checkBox;
        LinearLayout layout;
        int position;
    }

    BisApplication app;
    FolderListing listing;
    int layoutResource;
    private LayoutInflater inflater;
    SherlockActivity activity;
    QuickAction quickAction = null;
    /**
     * Starts at BisApplication.NO_SELECTION and then holds the last clicked row position; nothing
     * in this class clears it.
     */
    int selectedPosition = BisApplication.NO_SELECTION;
    FolderAdapter2 self;
    /**
     * Screen density, read once in the constructor and used by dpToPx.
     */
    final float density;

    public FolderAdapter2(Context context, int layoutResource, BisApplication app) {
        // The list given to ArrayAdapter is the listing's own list, so later in-place sorts of it
        // are seen by the adapter.
        super(context, layoutResource, app.getFolderListing().getEntries());
        self = this;
        this.layoutResource = layoutResource;
        this.app = app;
        listing = app.getFolderListing();

        activity = (SherlockActivity) context;
        inflater = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        density = activity.getResources().getDisplayMetrics().density;

    }

    /**
     * Adds 0.5 and truncates, rounding to the nearest pixel: at density 1.5, 10 dp gives 15.5 and
     * so 15, and 20 dp gives 30.5 and so 30.
     */
    int dpToPx( float dp ) {
        return (int) (dp * density + 0.5f);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FolderEntryHolder entryHolder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, null);
            entryHolder = new FolderEntryHolder();
            entryHolder.nameView = (TextView) convertView
                    .findViewById(R.id.folder_view_list_entry_text1);
            entryHolder.detailView = (TextView) convertView
                    .findViewById(R.id.folder_view_list_entry_text2);
            entryHolder.iconView = (ImageView) convertView
                    .findViewById(R.id.folder_view_list_entry_icon);
            entryHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.folder_view_list_entry_checkbox);
            entryHolder.layout = (LinearLayout) convertView
                    .findViewById(R.id.folder_view_list_entry_layout2);
            convertView.setTag(entryHolder);
            // Reads the holder from the clicked view's tag, which each binding refreshes, so a
            // reused row reports its current position and not the one it was inflated for.
            entryHolder.layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FolderEntryHolder eh = (FolderEntryHolder) v.getTag();
                    // Only records the row position.
                    selectedPosition = eh.position;
                }
            });
            entryHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FolderEntryHolder eh = (FolderEntryHolder) v.getTag();
                    selectedPosition = eh.position;
                }
            });
        } else {
            entryHolder = (FolderEntryHolder) convertView.getTag();
        }

        // Each call to getEntries here sorts the whole list again, once for every row bound.
        if (listing != null && listing.getEntries() != null) {

            BrowserEntry entry = listing.getEntries().get(position);
            entryHolder.entry = entry;
            entryHolder.position = position;

            if( entry.isFile() ) {
                // An entry that reports isFile is cast to FileEntry; any other type throws
                // ClassCastException.
                FileEntry fe = (FileEntry) entry;

                        entryHolder.nameView.setText(entry.getName());
                        // File rows get 10 dp top padding with a detail line under the name; the
                        // other rows hide that line with GONE and use 20 dp.
                        entryHolder.nameView.setPadding(0, dpToPx( 10 ), 0, 0);
                        entryHolder.iconView.setImageDrawable(app.getFileIcon(
                                activity,
                                entry.getExtension(), fe.starred));
                        entryHolder.detailView.setText(fe.getSizeText() + ", "
                                + fe.getTimeAgo());
                        entryHolder.detailView.setVisibility(View.VISIBLE);
                        // Every branch hides the checkbox and inner layout with INVISIBLE, which
                        // keeps their space in the row.
                        entryHolder.checkBox.setVisibility(View.INVISIBLE);
                        entryHolder.layout.setVisibility(View.INVISIBLE);
            }
            else {
                if (entry.isUpEntry()) {
                            entryHolder.iconView.setImageDrawable(activity.getResources()
                                    .getDrawable(R.drawable.ic_up_arrow));
                            entryHolder.nameView
                                    .setText("Up to " + entry.getName());
                    entryHolder.nameView.setPadding(0, dpToPx( 20 ), 0, 0);
                    entryHolder.detailView.setVisibility(View.GONE);
                    entryHolder.checkBox.setVisibility(View.INVISIBLE);
                    entryHolder.layout.setVisibility(View.INVISIBLE);
                } else {
                	// Any entry that is neither a file nor the up entry is cast to FolderEntry.
                	FolderEntry foe = (FolderEntry) entry;
                            entryHolder.iconView.setImageDrawable(activity.getResources()
                                    .getDrawable(R.drawable.ic_folder));
                    entryHolder.nameView.setText(entry.getName());
                    entryHolder.nameView.setPadding( 0, dpToPx( 20 ), 0, 0);
                    entryHolder.detailView.setVisibility(View.GONE);
                    entryHolder.checkBox.setVisibility(View.INVISIBLE);
                    entryHolder.layout.setVisibility(View.INVISIBLE);
                }
            }
            // Tags are set on every binding so the click listeners above find this row's holder
            // and position.
            entryHolder.checkBox.setTag(entryHolder);
            entryHolder.layout.setTag(entryHolder);
        }

        return convertView;
    }
}
