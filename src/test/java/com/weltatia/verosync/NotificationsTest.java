/*
 * Robolectric tests of the notifications screen, the badge and push handling, run against a sync
 * server that RestClient accounts prepare before the app launches as ALICE. The open, rows and
 * click helpers drive NotificationsFragment: open selects the screen and waits for its fetch, rows
 * reads each laid-out row into a "name | date | offer" string, and click presses a view in the
 * matching row and waits for the task it starts. The tests check row order, that invitations are
 * marked seen, the CountUpdater count, the tab icon, and what accepting, rejecting, deleting and a
 * withdrawn share do to My Files and to the server. The last three tests start the GCM services
 * directly and inspect the notification manager, the topics preferences and the started services.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.weltatia.verosync.gcm.MyGcmListenerService;
import com.weltatia.verosync.gcm.MyInstanceIDListenerService;
import com.weltatia.verosync.gcm.RegistrationIntentService;
import com.weltatia.verosync.rest.RestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.support.core.CountUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test creates server state through separate RestClient accounts, usually BOB sharing
 * folders, before ALICE launches, so the app's first fetch already sees those notifications.
 */
public class NotificationsTest extends AppTest {

	/** Opens the Notifications screen (view 3) and waits for its fetch. */
	NotificationsFragment open(MainActivity main) {
		idle();
		// notificationsTab is null in layouts without tabs; there the screen is reached through
		// selectFragment with index 3 instead.
		if (main.notificationsTab != null) main.selectTab(main.notificationsTab);
		else main.selectFragment(3);
		// Idling after the switch lets the fetch that the screen starts finish before the fragment
		// is returned.
		idle();
		return (NotificationsFragment) app.getNotificationsFragment();
	}

	/** The rows on screen: name | date | what the row offers. */
	List<String> rows(NotificationsFragment f) {
		ListView list = laidOut(f.listView.getRefreshableView());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.notifications_entry_name);
			// Children without a name view are skipped, so they never count as rows.
			if (name == null) continue;
			boolean asks = row.findViewById(R.id.notifications_entry_layout_accept_reject).getVisibility() == View.VISIBLE;
			boolean delete = row.findViewById(R.id.notifications_entry_icon_delete).getVisibility() == View.VISIBLE;
			// An open invitation reads, for example, 'bob invited you to the shared folder "Work"
			// | 5 seconds ago | accept/reject'; when both views are visible, the two words run
			// together with no separator.
			rows.add(name.getText() + " | " + ((TextView) row.findViewById(R.id.notifications_entry_date)).getText()
					+ " | " + (asks ? "accept/reject" : "") + (delete ? "delete" : ""));
		}
		return rows;
	}

	/** The My Files rows' names, once its folder read is done. */
	List<String> myFiles(MainActivity main) {
		main.selectFragment(0);
		idle();
		return listed(((FileListFragment) app.getMyFilesFragment()).listView.getRefreshableView());
	}

	/** Clicks a view of the row whose name contains the text, and waits for the task it starts. */
	void click(NotificationsFragment f, String text, int id) {
		// The result is thrown away; rows is called so that the list goes through laidOut and its
		// children exist before they are searched.
		rows(f);
		ListView list = f.listView.getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.notifications_entry_name);
			if (name != null && name.getText().toString().contains(text)) {
				// performClick returns true only when a click listener ran, so a view with no
				// listener fails the test here.
				assertTrue(list.getChildAt(i).findViewById(id).performClick());
				idle();
				return;
			}
		}
		// No row name contained the text; the error message is the text that was searched for.
		throw new AssertionError(text);
	}

	@Test
	@Config(qualifiers = "large")
	public void notificationsListNewestFirstMarkedReadAndBadged() {
		// Two folders are shared before ALICE starts, so two invitations wait unseen, and "Work",
		// shared last, is expected at the top.
		RestClient bob = client(BOB);
		share(bob, "Trips");
		share(bob, "Work");
		MainActivity main = launchAs(ALICE);
		idle();
		// My Files' folder read also reads the notifications: two unseen ones on the tab and the launcher.
		assertEquals(2, CountUpdater.getInstance(app).getCount());
		// Drawables are compared by constant state because getDrawable returns a new object on
		// each call; the _2 variant is the icon expected for two unseen notifications.
		assertEquals(main.getResources().getDrawable(R.drawable.ic_menu_notifications_2).getConstantState(),
				main.notificationsTab.getIcon().getConstantState());

		NotificationsFragment f = open(main);
		List<String> rows = rows(f);
		assertEquals(2, rows.size());
		// The date column is relative, so a pattern accepts any whole number of seconds or
		// minutes, singular or plural.
		assertTrue(rows.get(0), rows.get(0).matches("bob invited you to the shared folder \"Work\" \\| \\d+ (second|minute)s? ago \\| accept/reject"));
		assertTrue(rows.get(1), rows.get(1).startsWith("bob invited you to the shared folder \"Trips\" | "));
		RestClient alice = client(ALICE);
		// A fresh client reads the server's copy, which proves that opening the screen marked both
		// invitations seen on the server and not only on screen; fetchNotifications returns 0 on
		// success.
		assertEquals(0, alice.fetchNotifications());
		assertTrue(alice.getNotifications().get(0).isSeen() && alice.getNotifications().get(1).isSeen());
		// With nothing unseen, the launcher count drops to 0 and the tab goes back to the plain
		// icon.
		assertEquals(0, CountUpdater.getInstance(app).getCount());
		assertEquals(main.getResources().getDrawable(R.drawable.ic_menu_notifications).getConstantState(),
				main.notificationsTab.getIcon().getConstantState());
	}

	@Test
	public void phoneLayoutBadgesLauncherAndEmptyListSaysSo() {
		MainActivity main = launchAs(ALICE);
		// Nothing is started at launch, so GCM registration does not run in this configuration.
		assertNull("push registration stays off", shadowOf(app).getNextStartedService());
		NotificationsFragment f = open(main);
		assertEquals(0, rows(f).size());
		// With zero rows the fragment's empty view is visible and shows "No notifications".
		TextView empty = f.rootView.findViewById(R.id.folder__empty_list_view);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No notifications", empty.getText().toString());

		// The share happens after launch, so the count changes only once My Files is read again;
		// reading the folder also fetches notifications, which brings the count to 1.
		share(client(BOB), "Trips");
		myFiles(main);
		assertEquals(1, CountUpdater.getInstance(app).getCount());
	}

	@Test
	public void deleteNotification() {
		RestClient bob = client(BOB);
		int trips = share(bob, "Trips");
		// After BOB sends the link, ALICE holds two notifications: the link, which is newest and
		// listed first, and the older invitation.
		assertEquals(0, bob.sendLink(trips, false, ALICE, "look", false, true, false));
		NotificationsFragment f = open(launchAs(ALICE));
		assertTrue(rows(f).get(0), rows(f).get(0).matches("bob sent you a link to \"Trips\" \\| .* \\| delete"));
		// Only the link row offers delete; after it is gone, the screen and a fresh server fetch
		// both keep just the invitation.
		click(f, "link", R.id.notifications_entry_icon_delete);
		assertEquals(1, rows(f).size());
		assertTrue(rows(f).get(0).contains("invited"));
		RestClient alice = client(ALICE);
		assertEquals(0, alice.fetchNotifications());
		assertEquals(1, alice.getNotifications().size());
	}

	@Test
	public void acceptInvitationPutsFolderIntoMyFiles() {
		share(client(BOB), "Trips");
		MainActivity main = launchAs(ALICE);
		NotificationsFragment f = open(main);
		// Accepting replaces the row's accept and reject buttons with the delete icon, and the
		// shared folder then appears in My Files.
		click(f, "Trips", R.id.notifications_entry_btn_accept);
		assertTrue(rows(f).get(0), rows(f).get(0).endsWith(" | delete"));
		assertEquals(Arrays.asList("Trips"), myFiles(main));
	}

	@Test
	public void rejectInvitationLeavesFolderOut() {
		share(client(BOB), "Trips");
		MainActivity main = launchAs(ALICE);
		NotificationsFragment f = open(main);
		// Rejecting also leaves a deletable row, but the folder never reaches My Files, so the
		// list stays empty.
		click(f, "Trips", R.id.notifications_entry_btn_reject);
		assertTrue(rows(f).get(0), rows(f).get(0).endsWith(" | delete"));
		assertEquals(Arrays.asList(), myFiles(main));
	}

	@Test
	public void invitationWithdrawnMeanwhileShowsServerMessageUntilPulled() {
		RestClient bob = client(BOB);
		int trips = share(bob, "Trips");
		NotificationsFragment f = open(launchAs(ALICE));
		// BOB withdraws the share while ALICE's screen still shows the invitation from the earlier
		// fetch.
		assertEquals(0, bob.unshareFolder(trips, false));
		click(f, "Trips", R.id.notifications_entry_btn_accept);
		// The server's error text appears unchanged in the toast, and the row keeps offering
		// accept and reject because no reload happened.
		assertEquals("Invalid share id provided.", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(f).get(0).endsWith(" | accept/reject"));
		// Only the pull-to-refresh reload picks up the invitation's new server state, after which
		// the row offers delete.
		pull(f);
		assertTrue(rows(f).get(0), rows(f).get(0).endsWith(" | delete"));
	}

	/** Pulls the list down past its header and lets go, as a finger would. */
	void pull(NotificationsFragment f) {
		// The root is measured and laid out at a fixed 480 by 800 so that the list has a size for
		// the touch coordinates below to land in.
		f.rootView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		f.rootView.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 100 and moves in growing steps to y 700, a 600-pixel pull,
		// with events 1 ms apart.
		int[] ys = {100, 130, 160, 250, 500, 700};
		for (int i = 0; i < ys.length; i++) {
			f.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 240, ys[i], 0));
		}
		// Lifting the finger at the final position, 9 ms after the start, releases the pull and
		// starts the refresh.
		f.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 240, 700, 0));
		// The wait ends only once no app task runs and the list has left its refreshing state, so
		// the rows read afterwards come from the reload.
		waitFor(() -> !app.isTaskRunning() && !f.listView.isRefreshing());
	}

	@Test
	public void pushMessageShowsNotificationThatOpensMainActivity() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message whose action is "other" posts nothing, as the zero count shows; only the
		// "new-notification" action below posts one, carrying the message as its text.
		Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "/topics/global").putExtra("action", "other").putExtra("message", "ignored")).create().startCommand(0, 1);
		assertEquals(0, shadowOf(manager).size());
		Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "/topics/global").putExtra("action", "new-notification").putExtra("message", "bob invited you")).create().startCommand(0, 1);
		Notification shown = shadowOf(manager).getNotification(0);
		assertEquals("Verosync", shadowOf(shown).getContentTitle());
		assertEquals("bob invited you", shadowOf(shown).getContentText());
		// The content intent is a PendingIntent; its saved intent names MainActivity, and
		// isActivity shows that it was built to start an activity.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(shadowOf(shown.contentIntent).isActivity());
	}

	@Test
	public void registrationGetsTokenMarksRegisteredAndSubscribesOnce() {
		// The test watches this preferences file: registration writes the subscription to
		// "/topics/global" into it.
		SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.gcm.topics", Context.MODE_PRIVATE);
		ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class,
				new Intent(app, RegistrationIntentService.class).putExtra("SenderIdKey", "4711")).create().startCommand(0, 1);
		waitFor(() -> topics.contains("/topics/global"));
		assertTrue(app.isGcmTokenRegistered());
		// Asking InstanceID for the same sender's token again gives the value stored for the
		// topic, so the subscription used that token.
		assertEquals(InstanceID.getInstance(app).getToken("4711", "GCM", null), topics.getString("/topics/global", null));

		// With the topics cleared and the token still registered, a second start with id 2 stops
		// itself without subscribing again, so the file stays empty.
		topics.edit().clear().commit();
		service.startCommand(0, 2);
		waitFor(() -> shadowOf(service.get()).getStopSelfId() == 2);
		assertTrue(topics.getAll().isEmpty());
	}

	@Test
	public void tokenRefreshClearsRegisteredAndStartsRegistration() {
		// A refresh clears the registered flag and starts RegistrationIntentService, passing
		// gcmSenderId as "SenderIdKey".
		app.setGcmTokenRegistered(true);
		app.gcmSenderId = "4711";
		Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
		assertFalse(app.isGcmTokenRegistered());
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		assertEquals("4711", registration.getStringExtra("SenderIdKey"));
	}
}
