/*
 * List adapter for the file browser screen. At construction it takes either the favorites tree or
 * the my-files tree from the application, based on the current view index. Every row is then drawn
 * from that tree's node list, not from the entries list handed to the superclass. Each row shows a
 * name and icon, and file rows add size, age and a star overlay. Tapping a row or its menu icon
 * stores that row's position in selectedPosition and opens a quick-action menu built by the
 * application, with this adapter passed in. getSelectedItem reads the node at that position back
 * from the same tree.
 */
package com.weltatia.verosync.model;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import net.londatiga.android.QuickAction;

public class FolderAdapter extends ArrayAdapter<BrowserEntry> {

    FolderAdapter self;
    private LayoutInflater inflater;
    int layoutResId;
    BisApplication app;
    /**
     * The tree that rows are read from. It is set only in the constructor, so a different view
     * mode needs a new adapter.
     */
    NodeTree folders;
    FragmentActivity activity;
    QuickAction quickAction = null;
    /**
     * Updated by the row click listeners before showMenu runs, so getSelectedPosition and
     * getSelectedItem refer to the row whose menu was opened last.
     */
    int selectedPosition = BisApplication.NO_SELECTION;
    boolean favoritesMode;
    /**
     * Screen density, read once from the activity's display metrics and used by dpToPx.
     */
    final float density;

    public FolderAdapter(Context context, int layoutResId, BisApplication app) {
        super(context, layoutResId, app.getEntries());
        self = this;
        this.layoutResId = layoutResId;
        this.app = app;
        // View mode 1 shows the favorites tree (favoritesMode). Any other mode shows the folder
        // tree.
        if (app.getCurrentViewIndex() == 1) {
            folders = app.getFavoritesTree();
            favoritesMode = true;
        }
        else {
            folders = app.getMyFilesTree();
            favoritesMode = false;
        }
        activity = (FragmentActivity) context;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5, plus 0.5 gives 28.0, so the
     * result is 28 pixels.
     */
    int dpToPx(float dp) {
        return (int) (density * dp + 0.5f);
    }

    public BrowserEntry getSelectedItem() {
        // Uses the last clicked position. Before any click, BisApplication.NO_SELECTION is passed
        // to getNode.
        return folders.getNode(selectedPosition);
    }

    // display the menu associated with this file/folder
    void showMenu(View view, BrowserEntry entry) {

        // The up row gets no menu, and getView also hides its menu icon and layout.
        if (entry.isUpEntry())
            return;

        boolean favoriteAndExportVisibility = true;
        boolean faxVisibility = true;
        boolean versionVisibility = false;

        // For a folder all three optional flags are false. For a file, the version flag follows
        // isVersioningEnabled, and the fax flag is combined with isFaxEnabled when passed.
        if (entry.isFolder()) {
            favoriteAndExportVisibility = faxVisibility = versionVisibility = false;
        }
        else {
            if (app.isVersioningEnabled())
                versionVisibility = true;
        }

        // The adapter itself goes to createQuickAction together with the flags, and the returned
        // menu is anchored to the tapped view.
        app.createQuickAction(activity, self, favoriteAndExportVisibility, favoriteAndExportVisibility, true, true, true,
                versionVisibility, faxVisibility && app.isFaxEnabled()).show(view);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // wrap the info to be displayed in this list into a holder
    private class ViewHolder {

        // a file or folder
        BrowserEntry node;
        // the position of this item in the list
        int position;
        // the name of this item
        TextView text1;
        // the size and age of a file
        TextView text2;
        // the icon asscociated with file/folder
        ImageView icon;
        // a star to indicate the file is starred
        ImageView iconOverlay;
        // an icon to click on to create the menu for this item
        ImageView menuIcon;
        // the layout that houses the items
        LinearLayout layout;
    }

    // the container that holds the folder status & properties
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Listeners are attached once, at inflation. They find the current row through the view
        // tag, because a recycled view may later show a different row.
        if (convertView == null) {

            convertView = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.folder_view_list_entry_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.folder_view_list_entry_text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.folder_view_list_entry_icon);
            holder.iconOverlay = (ImageView) convertView
                    .findViewById(R.id.folder_view_list_entry_icon_overlay);
            holder.menuIcon = (ImageView) convertView
                    .findViewById(R.id.folder_view_list_entry_menu_icon);
            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.folder_view_list_entry_layout2);
            convertView.setTag(holder);

            // when clicking on a file/folder show menu
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is the holder re-set at the end of each getView, so node and
                    // position belong to the row currently bound to this view.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    BrowserEntry node = holder.node;
                    selectedPosition = holder.position;
                    showMenu(v, node);
                }
            });

            // when clicking on the menu icon show menu
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    BrowserEntry node = holder.node;
                    selectedPosition = holder.position;
                    showMenu(view, node);
                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (folders != null && folders.getNodes() != null) {

            // Position indexes the tree's node list, while the row count comes from the entries
            // list given to the superclass, so the two lists need matching sizes.
            BrowserEntry node = folders.getNodes().get(position);
            holder.node = node;
            holder.position = position;

            // Each branch sets every view's visibility and padding, because a recycled view may
            // still carry settings from a row of another kind.
            if (node.isFile()) {
                FileEntry file = (FileEntry) node;
                holder.text1.setText(node.getName());
                // apply a little white space to account for bottom w/text2
                holder.text1.setPadding(0, dpToPx(10), 0, 0);
                // The icon is chosen by extension, which is null for names without a dot.
                holder.icon.setImageDrawable(app.getFileIcon(activity, node.getExtension(), false));
                if (file.starred) {
                    holder.iconOverlay.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.ic_star_hollow));
                    holder.iconOverlay.setVisibility(View.VISIBLE);
                }
                else {

                    holder.iconOverlay.setVisibility(View.INVISIBLE);
                }
                // This gives text such as "1KB, 3 days ago". A file of unknown size shows ", 3
                // days ago".
                holder.text2.setText(file.getSizeText() + ", " + file.getTimeAgo());
                holder.text2.setVisibility(View.VISIBLE);
                holder.menuIcon.setVisibility(View.VISIBLE);
                holder.layout.setVisibility(View.VISIBLE);
            }
            else if (node.isUpEntry()) {
                holder.icon.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.ic_up_arrow));
                holder.iconOverlay.setVisibility(View.INVISIBLE);
                holder.text1.setText("Up to " + node.getName());
                // Up and folder rows have no second line, so their name gets 20 dp top padding
                // instead of the 10 dp used for files.
                holder.text1.setPadding(0, dpToPx(20), 0, 0);
                holder.text2.setVisibility(View.GONE);
                holder.menuIcon.setVisibility(View.INVISIBLE);
                // An invisible layout receives no clicks, so its click listener cannot fire for
                // the up row.
                holder.layout.setVisibility(View.INVISIBLE);
            }
            else {
                // Any node that is neither a file nor an up entry is cast to FolderEntry. Any
                // other BrowserEntry subclass here would throw ClassCastException.
                FolderEntry folder = (FolderEntry) node;
                if (folder.isShared())
                    holder.icon.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.ic_shared_folder));
                else
                    holder.icon.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.ic_folder));
                holder.iconOverlay.setVisibility(View.INVISIBLE);
                holder.text1.setText(node.getName());
                holder.text1.setPadding(0, dpToPx(20), 0, 0);
                holder.text2.setVisibility(View.GONE);
                holder.menuIcon.setVisibility(View.VISIBLE);
                holder.layout.setVisibility(View.VISIBLE);
            }

            // Tags are refreshed on every bind so that the click listeners attached at inflation
            // see this row's holder.
            holder.menuIcon.setTag(holder);
            holder.layout.setTag(holder);

        }

        return convertView;
    }
}
