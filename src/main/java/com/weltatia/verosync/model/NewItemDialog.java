/*
 * Asks for the name of a new folder (or a file, when isFile is set) under a given parent, and
 * checks the name before asking the fragment to create it on the server. The OK handler trims the
 * name and tests it in order: not empty, no longer than MAX_NAME_LENGTH, free of invalid
 * characters, and unique among entries of the same kind in the application's My Files tree. Only a
 * name that passes all four tests becomes a new entry sent through requestServerTask.
 */
package com.weltatia.verosync.model;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.FileListFragment;
import com.weltatia.verosync.R;

import java.util.List;

public class NewItemDialog extends Dialog
{

    EditText nameInput;
    FileListFragment fragment;

    /**
     * The title check runs inside the constructor while this is still false, so the title is
     * always Add Folder; the messages and the uniqueness test read it later, at click time.
     */
    boolean isFile = false;

    public NewItemDialog(final FileListFragment fragment, final int parentId)
    {
        super(fragment.getActivity());

        this.fragment = fragment;

        setContentView(R.layout.manage_file_folder_dialog);
        if (isFile)
            setTitle("Add File");
        else
            setTitle("Add Folder");


        nameInput = (EditText)this.findViewById(R.id.et_node_name);

        Button btnCancel = (Button)this.findViewById(R.id.btn_mgmt_node_cancel);
        btnCancel.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                }
        );

        Button btnOk = (Button)this.findViewById(R.id.btn_mgmt_node_ok);
        btnOk.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        String name = nameInput.getText().toString();
                        if (name != null)
                            name = name.trim();

                        // An empty or whitespace-only name shows an error and still falls through
                        // to the dismiss at the end, closing the dialog; an overlong name does the
                        // same.
                        if (TextUtils.isEmpty(name))
                        {
                            Toast.makeText(fragment.getActivity(),
                                    "Error, must specify a valid name", Toast.LENGTH_SHORT).show();

                        }
                        else if (name.length() > BisApplication.MAX_NAME_LENGTH)
                        {
                            Toast.makeText(fragment.getActivity(),
                                    "Error, " + getItemTypeName() + " name cannot be longer " +
                                            "than " + BisApplication.MAX_NAME_LENGTH + " characters",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (fragment.getApp().containsInvalidChars(name))
                        {
                            Toast.makeText(fragment.getActivity(),
                                "Error, " + getItemTypeName() + " name must not contain any of the " +
                                        "following characters: " + BisApplication.INVALID_CHARS_WITH_PERCENT,
                                Toast.LENGTH_SHORT).show();
                            // Returning before dismiss keeps the dialog open with the typed name,
                            // so the user can remove the bad characters.
                            return;
                        }
                        else if (!isNameUnique(name))
                        {
                            Toast.makeText(fragment.getActivity(),
                                    "Error, " + getItemTypeName() + " name must be unique",
                                    Toast.LENGTH_SHORT).show();
                            // A duplicate name also closes the dialog, after the error toast.
                            dismiss();
                            return;
                        }
                        else
                        {
                            // The new entry carries only the trimmed name, with the parent folder id
                            // from the constructor stored as its parentId.
                            BrowserEntry node = FolderEntry.empty();
                            node.setName(name);
                            node.setParentId(parentId);
                            fragment.requestServerTask(true, 6, node);
                        }

                        dismiss();
                    }
                }
        );
    }

    String getItemTypeName()
    {
        return isFile ? "file" : "folder";
    }

    // checks to see if the node would be unique in the current directory.
    // if it would not be unique, then false is returned.  Otherwise, true
    // is returned.
    boolean isNameUnique(String name)
    {
        boolean rc = true;

        // The check runs against the application's current My Files listing, which is not looked
        // up by parentId, and getNodes also sorts that list in place.
        List<BrowserEntry> nodes = fragment.getApp().getMyFilesTree().getNodes();

        for (BrowserEntry node : nodes)
        {
            if (isFile && node.isFile())
            {
                // compareTo is case-sensitive, so when a folder named Photos exists the name
                // photos counts as unique while Photos does not.
                if (node.getName().compareTo(name) == 0)
                {
                    rc = false;
                    break;
                }
            }
            else if (!isFile && node.isFolder())
            {
                if (node.getName().compareTo(name) == 0)
                {
                    rc = false;
                    break;
                }
            }
        }

        return rc;
    }
}
