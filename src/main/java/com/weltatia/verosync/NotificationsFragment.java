/*
 * Shows server notifications in a pull-to-refresh list and sends per-notification actions such as
 * delete, accept and reject. Both request helpers return without sending when the network check
 * fails. onNotificationsResult ends the spinner and, on success, rebinds the list and updates the
 * badge on the host, which must be a MainActivity. A resume fetches without progress, while a pull
 * or reload shows it.
 */
package com.weltatia.verosync;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltatia.verosync.model.Notification;
import com.weltatia.verosync.model.NotificationAdapter;
import com.weltatia.verosync.model.ServerDataTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Lists server notifications. Every request goes through app.startServerTask, and the results arrive in
 * onNotificationsResult.
 */
public class NotificationsFragment extends SherlockFragment {
	BisApplication app;
	View rootView;
	NotificationAdapter adapter;
	String title;
	Activity activity;
	PullToRefreshListView listView = null;
	
	public Activity getHostActivity() {
		return activity;
	}
	
	public BisApplication getApp() {
		return app;
	}

	public void log(String data) {
		if (null != app) {
			app.logWithTimestamp("NotificationsFragment: " + data);
		}
	}

	void refreshNotifications() {
		fetchNotifications(true);
	}
	
	void fetchNotifications(boolean displayProgress) {
		requestAction(displayProgress, 17);
	}
	
	public void reload() {
		refreshNotifications();
	}

	/**
	 * Starts a task with no entry or notification, so only the action code tells the task what to
	 * do.
	 */
	public void requestAction(boolean displayProgress, int actionType) {
		if (false == app.checkNetworkOrWarn(activity)) {
			return;
		}
		
		app.startServerTask(this, displayProgress, actionType, null, null, null, false, null, null);
	}

	/**
	 * Same as requestAction, but passes the selected notification as the last argument so the
	 * action targets that item.
	 */
	public void sendNotificationAction(boolean displayProgress, int actionType,
			Notification selectedObject) {
		if (false == app.checkNetworkOrWarn(activity)) {
			return;
		}
	
		app.startServerTask(this, displayProgress, actionType, null, null, null, false, null, selectedObject);
	}
	
	/**
	 * On failure it prefers the server's own message and falls back to the command name plus "
	 * failed" when that message is empty. Success only logs, rebinds and updates the badge.
	 */
	public void onNotificationsResult(int result, int command) {
		listView.onRefreshComplete();
		if (0 != result) {
			String sMsg = app.getRestClient().getServerMessage();
			if (sMsg.length() <= 0) {
				sMsg = ServerDataTask.commandName(command);
				sMsg = sMsg + " failed";
			}

			Toast.makeText(activity, sMsg, Toast.LENGTH_SHORT).show();
			log("updateNotificationsResults: Error, " + sMsg);
			return;
		}

		String sMsg = ServerDataTask.commandName(command);
		sMsg = sMsg + " successful";
		log("updateNotificationsResults: " + sMsg);
		bindListView();
		
		((MainActivity)activity).updateNotificationBadge();
	}

	/**
	 * Builds a new adapter on each call and resets the pull listener; offline pulls end the
	 * spinner at once.
	 */
	void bindListView() {
		adapter = createAdapter();
		listView.setAdapter(adapter);
		TextView v = (TextView) rootView.findViewById(R.id.folder__empty_list_view);
		listView.setEmptyView(v);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (app.checkNetworkOrWarn(activity)) {
					reload();
				} else {
					listView.onRefreshComplete();
				}
			}
	    });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();;
		app = (BisApplication)activity.getApplicationContext();

		this.title = getString(R.string.title_section_notifications);
	}
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
		listView = (PullToRefreshListView)rootView.findViewById(R.id.notifications_list_view);			
		// Binds at once so the list and its empty view exist before any fetch result arrives.
		bindListView();
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (null != listView) {
			unregisterForContextMenu(listView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		app.checkNetworkOrWarn(activity);
		// Fetches without progress on each resume unless a server task is already running.
		if (false == app.isTaskRunning()) {
			fetchNotifications(false);
		}
		
		if (null != listView) {
			registerForContextMenu(listView);
		}
	}	

    NotificationAdapter createAdapter() {
		return new NotificationAdapter(activity, R.layout.notifications_entry, app, this);
    }

	/**
	 * Each notification action has its own code (18 here, 19 to accept, 20 to reject), and all
	 * show progress.
	 */
	public void deleteNotification(Notification notification) {
		sendNotificationAction(true, 18, notification);	
	}
	
	public void acceptShare(Notification notification) {
		sendNotificationAction(true, 19, notification);
	}

	public void rejectShare(Notification notification) {
		sendNotificationAction(true, 20, notification);
	}
}
