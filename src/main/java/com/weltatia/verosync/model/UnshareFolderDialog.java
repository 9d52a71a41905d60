/*
 * Confirms removing sharing from a folder. The header quotes the folder's name between two
 * resource strings, and a checkbox lets the user ask to retain a copy. OK hands the folder and the
 * checkbox state to the application's unshare task and then closes. Cancel closes and reopens the
 * shared-folder options with the same folder and member list.
 */
package com.weltatia.verosync.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.R;

import java.util.List;

public class UnshareFolderDialog extends Dialog
{

    TextView headerText;
    TextView retainCopyText;
    CheckBox retainCopyBox;

    Context context;
    List<ShareMember> sharedUsers;
    BrowserEntry node;
    BisApplication application;

    public UnshareFolderDialog(final Context context, final BisApplication application,
                         final BrowserEntry node, final List<ShareMember> sharedUsers)
    {

        super(context);

        this.context = context;
        this.node = node;
        this.sharedUsers = sharedUsers;
        this.application = application;

        setContentView(R.layout.unshare_folder_confirm_dialog);

        retainCopyText = (TextView)this.findViewById(R.id.tv_retain_copy);

        setTitle(getContext().getResources().getString(R.string.unshare_folder_dialog_title));

        headerText = (TextView)this.findViewById(R.id.tv_header);
        // Example: for a folder named Reports, the middle of the header is a space followed by
        // "Reports" in quotes; any spacing after it comes from the trailer resource.
        String header = context.getResources().getString(
                R.string.unshare_folder_dialog_header_desc)
                + " \"" + node.getName() +
                "\"" +
                context.getResources().getString(
                        R.string.unshare_folder_dialog_header_trailer_desc);
        headerText.setText(header);

        retainCopyBox = (CheckBox)this.findViewById(R.id.cb_retain_copy);

        // The checkbox is read when the button is clicked, so the task receives the box's state at
        // the moment OK is pressed.
        Button btnOk = (Button)this.findViewById(R.id.btn_unshare_ok);
        btnOk.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Uses the application's current fragment, which receives the task's
                        // result, rather than this dialog's context.
                        application.runUnshareFolderTask(application.getCurrentFragment(),
                                node, retainCopyBox.isChecked());
                        dismiss();
                    }
                }
        );

        Button btnCancel = (Button)this.findViewById(R.id.btn_unshare_cancel);
        btnCancel.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                        // This dialog closes before the options are reopened; sharedUsers is held
                        // only so it can be passed back here.
                        application.showSharedFolderOptions(context, node, sharedUsers);
                    }
                }
        );
    }

}
