/*
 * Dialog that renames one file or folder row. The owner decides both where the application object
 * comes from and which tree, my-files or favorites, the node at position is read from. Any owner
 * that is not a FileListFragment is cast to FavoritesFragment. Pressing OK checks the network,
 * then validates the trimmed name. Only a new, valid and unique name is written to the node and
 * sent to the application as a server task. Invalid characters and duplicate names keep the dialog
 * open, while every other outcome dismisses it.
 */
package com.weltatia.verosync.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.FavoritesFragment;
import com.weltatia.verosync.FileListFragment;
import com.weltatia.verosync.R;

public class RenameDialog extends Dialog {

    EditText nameField;
    BrowserEntry node;
    int position;
    BisApplication app;
    Object owner;
    boolean isFile;
    /**
     * Captured at construction and compared with the edited text to detect an unchanged name.
     */
    String originalName;
    Context context;

    public RenameDialog(final Context context, Object owner, final int position) {
        super(context);
        this.context = context;
        this.owner = owner;
        if (owner instanceof FileListFragment)
            app = ((FileListFragment) owner).getApp();
        else
            app = ((FavoritesFragment) owner).getApp();
        this.position = position;
        if (owner instanceof FileListFragment)
            node = app.getMyFilesTree().getNode(position);
        else
            node = app.getFavoritesTree().getNode(position);
        originalName = node.getName();
        setContentView(R.layout.manage_file_folder_dialog);
        // isFile is fixed here and later decides which entries isNameUnique compares against.
        if (node.isFile())
            isFile = true;
        else
            isFile = false;
        if (isFile)
            setTitle("Rename File");
        else
            setTitle("Rename Folder");
        nameField = (EditText) findViewById(R.id.et_node_name);
        nameField.setText(node.getName());
        Button cancelButton = (Button) findViewById(R.id.btn_mgmt_node_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        Button okButton = (Button) findViewById(R.id.btn_mgmt_node_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When checkNetworkOrWarn returns false, the dialog closes before any validation
                // runs.
                if (!app.checkNetworkOrWarn((Activity) context)) {
                    dismiss();
                    return;
                }
                String name = nameField.getText().toString();
                if (name != null) {
                    name = name.trim();
                }
                // An empty or whitespace-only entry shows an error and falls through to dismiss,
                // so the user has to reopen the dialog.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, "Error, must specify a valid name. Rename failed",
                            Toast.LENGTH_SHORT).show();
                }
                else if (name.length() > BisApplication.MAX_NAME_LENGTH) {
                    Toast.makeText(
                            context,
                            "Error, name cannot be longer than " + BisApplication.MAX_NAME_LENGTH
                                    + " characters", Toast.LENGTH_SHORT).show();
                }
                else if (name.contentEquals(originalName)) {
                    // The comparison happens after trimming, so typing "Report " over an original
                    // "Report" counts as unchanged.
                    Toast.makeText(context, "name did not change", Toast.LENGTH_SHORT).show();
                    dismiss();
                    return;
                }
                else {
                    // Invalid characters and duplicate names return without dismissing, which
                    // leaves the typed text in place for correction.
                    if(app.containsInvalidChars(name)) {
                        Toast.makeText(context,
                                "Error, name must not contain any of the following characters: " + BisApplication.INVALID_CHARS_WITH_PERCENT ,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!isNameUnique(name)) {
                        Toast.makeText(context,
                                "Error, name must be unique" ,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The node is renamed in memory, which also refreshes its sort key, before the
                    // server task starts with it. The task code is 4 for a file and 5 for a
                    // folder.
                    node.setName(name);
                    app.startServerTask(owner, true, (node.isFile() ? 4 : 5), node, null, null, false, null, null);
                }
                dismiss();
            }
        });
    }

    /**
     * Exact, case-sensitive comparison against entries of the same kind, skipping the entry at
     * position. It scans the tree the node was read from.
     */
    boolean isNameUnique(String name) {
        // index is incremented on both paths through the loop, so it always equals the current
        // node's position in the tree list.
        int index = 0;
        for (BrowserEntry entry : (owner instanceof FileListFragment ? app.getMyFilesTree() : app.getFavoritesTree()).getNodes()) {
            if (position == index) {
                index++;
                continue;
            }
            // If the file at position 2 is renamed to "a.txt", another file named "a.txt" makes
            // the result false, while a folder named "a.txt" does not.
            if (isFile && entry.isFile()) {
                if(0 == entry.getName().compareTo(name)) {
                    return false;
                }
            }
            else  if (!isFile && entry.isFolder()) {
                if(0 == entry.getName().compareTo(name)) {
                    return false;
                }
            }
            index++;
        }
        return true;
    }
}
