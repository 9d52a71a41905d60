package com.weltatia.verosync.model;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.NotificationsFragment;
import com.weltatia.verosync.R;

import java.util.List;

/**
 * Adapter for notifications. The row count and the bound items both come from the app's
 * notification list, fetched at construction.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

    FragmentActivity activity;
    int layoutResId;
    BisApplication app;
    private LayoutInflater inflater;
    /* receives the delete, accept and reject actions */
    NotificationsFragment listener;
    NotificationAdapter self;
    // any position that's pressed, approved, rejected, etc
    int selectedPosition = BisApplication.NO_SELECTION;
    List<Notification> notifications;

    public NotificationAdapter(Context context, int layoutResId, BisApplication app,
            NotificationsFragment listener) {
        // The superclass and notifications each take the list returned by a separate call. The
        // count and the rows agree only while both calls return the same list.
        super(context, layoutResId, app.getNotifications());
        this.notifications = app.getNotifications();
        self = this;
        this.layoutResId = layoutResId;
        this.app = app;
        activity = (FragmentActivity) context;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    // hand the notification to the listener to delete
    void deleteNotification(View v, Notification notification) {
        listener.deleteNotification(notification);
    }

    // forward an accept or reject response to the listener
    void respondToNotification(Notification notification,
            boolean whetherAccepted) {
        // Accept and reject answer the share invitation (commands 19 and 20).
        if (whetherAccepted) {
            listener.acceptShare(notification);
        }
        else {
            listener.rejectShare(notification);
        }
    }

    private class ViewHolder {

        // a notification
        Notification notification;
        // the position of this item in the list
        int position;
        // the name of this item
        TextView name;
        // how long ago the notification is dated
        TextView date;
        // an icon to delete the notification
        ImageView deleteIcon;
        // the layout that houses accept/reject
        LinearLayout actionLayout;
        // a button to accept the notification
        Button acceptButton;
        // a button to reject the notification
        Button rejectButton;
    }

    // the container that holds the notification status & properties
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.notifications_entry_name);
            holder.deleteIcon = (ImageView) convertView
                    .findViewById(R.id.notifications_entry_icon_delete);
            holder.actionLayout = (LinearLayout) convertView
                    .findViewById(R.id.notifications_entry_layout_accept_reject);
            holder.acceptButton = (Button) convertView
                    .findViewById(R.id.notifications_entry_btn_accept);
            holder.rejectButton = (Button) convertView
                    .findViewById(R.id.notifications_entry_btn_reject);
            holder.date = (TextView) convertView.findViewById(R.id.notifications_entry_date);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // delete this notification
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Notification notification = holder.notification;
                selectedPosition = holder.position;
                deleteNotification(view, notification);
            }
        });

        // accept this notification
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Notification notification = holder.notification;
                selectedPosition = holder.position;
                respondToNotification(notification, true);
            }
        });

        // reject this notification
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Notification notification = holder.notification;
                selectedPosition = holder.position;
                respondToNotification(notification, false);
            }
        });

        Notification notification = notifications.get(position);
        holder.notification = notification;
        holder.position = position;
        holder.name.setText(notification.getTitle());
        // The tags must point at this bind's holder so each listener acts on the current row.
        holder.deleteIcon.setTag(holder);
        holder.acceptButton.setTag(holder);
        holder.rejectButton.setTag(holder);
        // A null date gives empty text.
        holder.date.setText(BrowserEntry.timeAgo(notification.getDate()));
        // Notifications that require an action show accept/reject and hide the delete icon. The
        // others show the reverse.
        if (notification.isActionRequired()) {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.VISIBLE);
        }
        else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.actionLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

}
