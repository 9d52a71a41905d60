/*
 * Confirms removing one member from a shared folder, with wording that depends on whether that
 * member is the signed-in user. When the user is removing themselves, the title, header,
 * retain-copy and footer come from the unshare_owner strings; removing someone else names that
 * member in the title, header and retain-copy text. OK passes the folder, the member and the
 * checkbox state to the application's collaborator task, and Cancel only closes.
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

public class UnshareUserDialog extends Dialog
{

    TextView headerText, footerText;
    TextView retainCopyText;
    CheckBox retainCopyBox;

    Context context;
    ShareMember sharedUser;
    BrowserEntry node;
    BisApplication application;

    public UnshareUserDialog(final Context context, final BisApplication application,
                             final BrowserEntry node, final ShareMember sharedUser)
    {
        super(context);

        this.context = context;
        this.node = node;
        this.sharedUser = sharedUser;
        this.application = application;

        setContentView(R.layout.unshare_user_confirm_dialog);

        retainCopyBox = (CheckBox)this.findViewById(R.id.cb_retain_copy);
        headerText = (TextView)this.findViewById(R.id.tv_header);
        footerText = (TextView)this.findViewById(R.id.tv_footer);
        retainCopyText = (TextView)this.findViewById(R.id.tv_retain_copy);

        String header = "";
        // The application's username is compared to the member's user id ignoring case, so Alice
        // and alice count as the same person; getUsername must not return null here.
        boolean removingSelf = application.getUsername().equalsIgnoreCase(sharedUser.getUserId());

        if (removingSelf)
        {
            // Example: for a folder named Team, the title is the prefix string followed by "Team"
            // in quotes and a question mark.
            setTitle(getContext().getResources().getString(R.string.unshare_owner_dialog_title_prefix)
                    + " \"" + node.getName() +"\"?");
            header = context.getResources().getString(
                    R.string.unshare_owner_dialog_header_desc)
                    +
                    context.getResources().getString(
                            R.string.unshare_owner_dialog_header_trailer_desc);

            retainCopyText.setText(getContext().getResources().getString(
                            R.string.unshare_owner_dialog_retain_copy_desc));
            footerText.setText(getContext().getResources().getString(
                    R.string.unshare_owner_dialog_footer_desc));
        }
        else
        {
            // Example: for a member named Bob, the title is the prefix, then "Bob" in quotes, then
            // the postfix and a question mark.
            setTitle(getContext().getResources().getString(R.string.unshare_user_dialog_title_prefix)+
                        " \""+ sharedUser.getName() + "\" "+
                    getContext().getResources().getString(
                            R.string.unshare_user_dialog_title_postfix) + "?");
            header = context.getResources().getString(
                            R.string.unshare_user_dialog_header_desc)
                            + " \"" + sharedUser.getName() + "\" " +
                            context.getResources().getString(
                                    R.string.unshare_user_dialog_header_trailer_desc);

            retainCopyText.setText("\"" + sharedUser.getName() + "\" "  + getContext().getResources().getString(
                    R.string.unshare_user_dialog_retain_copy_desc));
            footerText.setText(getContext().getResources().getString(
                    R.string.unshare_user_dialog_footer_desc));
        }

        // the retain copy option is only offered when the signed-in user, not pending, leaves the share
        if (!sharedUser.isPending() && removingSelf)
        {
            retainCopyBox.setVisibility(View.VISIBLE);
            retainCopyText.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the dialog
            // keeps the same size in both cases.
            retainCopyBox.setVisibility(View.INVISIBLE);
            retainCopyText.setVisibility(View.INVISIBLE);
        }

        // The header is set once after both branches, so each branch only builds the string.
        headerText.setText(header);

        Button btnOk = (Button)this.findViewById(R.id.btn_unshare_ok);
        btnOk.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The checkbox state is read even when the box is hidden; a hidden box
                        // passes whatever state it holds, which is unchecked unless the layout
                        // sets it otherwise.
                        application.runCollaboratorTask(application.getCurrentFragment(),
                                node, sharedUser, retainCopyBox.isChecked());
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
                        // Unlike the folder dialog, Cancel here does not reopen the shared-folder
                        // options.
                        dismiss();
                    }
                }
        );
    }

}
