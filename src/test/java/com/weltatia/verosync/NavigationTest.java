/*
 * Checks main-screen navigation on whichever layout the qualifiers give: when R.id.left_drawer
 * exists the helpers drive the DrawerLayout, otherwise the action bar tabs, and each one branches
 * on that lookup. Place numbers index TITLES and SCREENS together and pick the drawer row or the
 * tab. settle() advances the main looper in 16 ms steps and calls computeScroll itself, so drawer
 * slides finish before the asserts. The options menu is read by reflection from
 * ActionBarSherlock's own fields to see which items each screen shows.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.weltatia.verosync.gcm.MyGcmListenerService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Main screen navigation on a normal screen, which has the drawer; NavigationLargeTest runs it on a large one, which has tabs. */
public class NavigationTest extends AppTest {
	/**
	 * Indexed by place in the drawer and the tab bar, with the same order in SCREENS; the two
	 * arrays must stay aligned.
	 */
	static final String[] TITLES = { "My Files", "Favorites", "Notifications", "Settings" };
	static final Class<?>[] SCREENS = { FileListFragment.class, FavoritesFragment.class, NotificationsFragment.class, SettingsFragment.class };

	ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = launch(ALICE);
		settle(c.get());
		return c;
	}

	/** Runs the drawer's animation to its end (Robolectric draws nothing, so nothing calls computeScroll) and waits for tasks. */
	void settle(MainActivity main) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// 100 steps of 16 ms move the looper clock 1.6 seconds.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// No drawer on the tab layout; then only the looper advances.
			if (drawer != null) drawer.computeScroll();
		}
		idle();
	}

	/** Taps the item at this place in the drawer or the tab bar (My Files, Favorites, Notifications, Settings). */
	void open(MainActivity main, int place) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		if (drawer == null) {
			main.getSupportActionBar().getTabAt(place).select();
		} else {
			((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
			settle(main);
			drawer.performItemClick(drawer.getChildAt(place), place, place); // laid out by the window
		}
		settle(main);
		// The fragment in frag_content must be the expected class and visible; the message names
		// the screen.
		assertTrue(TITLES[place], SCREENS[place].isInstance(shown(main)) && shown(main).isVisible());
	}

	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
	}

	/** The title on a drawer screen, the selected tab's label on a tab screen. */
	static String title(MainActivity main) {
		return main.findViewById(R.id.left_drawer) != null ? main.getSupportActionBar().getTitle().toString()
				: main.getSupportActionBar().getSelectedTab().getText().toString().trim();
	}

	/** The options menu as ActionBarSherlock hands it to the activity. */
	static Menu menu(MainActivity main) {
		// Reads the mSherlock field of the activity and then that object's mMenu field.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mSherlock"), "mMenu");
	}

	/** Which of add, camera and refresh the menu shows. */
	static String items(MainActivity main) {
		Menu m = menu(main);
		// Yields, for example, "add camera refresh", "refresh", or "" when none of the three is
		// visible; the order is fixed.
		return (m.findItem(R.id.menu_option_add).isVisible() ? "add " : "") + (m.findItem(R.id.menu_option_camera).isVisible() ? "camera " : "")
				+ (m.findItem(R.id.menu_option_refresh).isVisible() ? "refresh" : "");
	}

	void perform(MainActivity main, int item) {
		// performIdentifierAction returns false when no item with that id handled the action,
		// which fails the test.
		assertTrue(menu(main).performIdentifierAction(item, 0));
		settle(main);
	}

	static List<String> rows(MainActivity main) {
		// Only valid while My Files is shown; any other fragment fails the cast.
		return listed(((FileListFragment) shown(main)).listView.getRefreshableView());
	}

	@Test
	public void eachItemOpensItsScreenAndMyFilesAgainReturnsToItsRoot() {
		assertEquals(0, client(ALICE).addFolder(0, "Docs"));
		MainActivity main = start().get();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// A normal screen has the drawer, open at first, a large one the tabs.
		assertEquals(!app.isLargeScreen(), drawer != null && drawer.isDrawerOpen(GravityCompat.START));
		assertEquals(drawer != null, main.findViewById(R.id.left_drawer) != null);
		// Visits every screen and ends on My Files, checking each title on the way.
		for (int place : new int[] { 2, 3, 1, 0 }) {
			open(main, place);
			assertEquals(TITLES[place], title(main));
		}
		// No camera app is registered in this test, so the camera item stays hidden.
		assertEquals("add refresh", items(main)); // no camera app
		ListView list = ((FileListFragment) shown(main)).listView.getRefreshableView();
		int docs = listed(list).indexOf("Docs");
		// The item position is the first visible position plus the child index.
		list.performItemClick(list.getChildAt(docs), list.getFirstVisiblePosition() + docs, 0);
		settle(main);
		assertTrue(rows(main).toString(), !rows(main).contains("Docs"));
		open(main, 0);
		// Opening My Files again from inside Docs returns to the root, where Docs is listed.
		assertTrue(rows(main).toString(), rows(main).contains("Docs"));
	}

	@Test
	public void menuOffersEachScreensItemsAndReachesItsJob() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName camera = new ComponentName(BisApplication.CAMERA_PACKAGE, "Camera");
		pm.addActivityIfNotPresent(camera);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The camera needs both a launcher filter and an IMAGE_CAPTURE filter; with both, the
		// camera item shows.
		pm.addIntentFilterForActivity(camera, launcher);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(camera, capture);
		MainActivity main = start().get();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		RoboMenuItem home = new RoboMenuItem(android.R.id.home); // the action bar's home button
		if (drawer != null) { // the home button closes the drawer, open at first
			// On the drawer layout, the home button closes the drawer that is open at first.
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
			settle(main);
			assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		}
		assertEquals("add camera refresh", items(main));
		assertEquals(0, client(ALICE).addFolder(0, "Later"));
		perform(main, R.id.menu_option_refresh);
		// A folder added by another session appears after the menu refresh.
		assertTrue(rows(main).toString(), rows(main).contains("Later"));
		perform(main, R.id.menu_option_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add", shadowOf(add).getTitle().toString());
		assertEquals("New Folder", add.getListView().getAdapter().getItem(0));
		add.dismiss();
		perform(main, R.id.menu_option_camera);
		Intent shot = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The capture intent's output target ends with the app's photo file name.
		assertTrue(shot.getExtras().get(MediaStore.EXTRA_OUTPUT).toString().endsWith(app.getPhotoFileName()));

		open(main, 1);
		assertEquals("refresh", items(main));
		Dialog before = ShadowDialog.getLatestDialog();
		perform(main, R.id.menu_option_refresh); // validates the favorites with the server
		// Refreshing favorites shows a new progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		open(main, 2);
		assertEquals("refresh", items(main));
		ListView notes = ((NotificationsFragment) shown(main)).listView.getRefreshableView();
		int count = notes.getAdapter().getCount();
		share(client(BOB), "Shared");
		perform(main, R.id.menu_option_refresh);
		// A share from another account adds exactly one notification after the refresh.
		assertEquals(count + 1, notes.getAdapter().getCount());

		open(main, 3);
		// Settings shows none of the three items.
		assertEquals("", items(main));
		if (drawer != null) { // and opens it again, which hides the items
			open(main, 0);
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
			// With the drawer open again, the items are hidden.
			settle(main);
			assertTrue(drawer.isDrawerOpen(GravityCompat.START));
			assertEquals("", items(main));
		}
	}

	@Test
	public void shownScreenSurvivesRecreationAndNewIntentsBringMyFilesForward() {
		ActivityController<MainActivity> c = start();
		open(c.get(), 2);
		c.recreate();
		MainActivity main = c.get();
		settle(main);
		assertTrue(shown(main) instanceof NotificationsFragment);
		assertEquals("Notifications", title(main));
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The restored selection is checked as the drawer's checked row or as the selected tab
		// index.
		assertEquals(2, drawer != null ? drawer.getCheckedItemPosition() : main.getSupportActionBar().getSelectedNavigationIndex());

		// A notification tapped while another screen is in front
		Bundle data = new Bundle();
		data.putString("action", "new-notification");
		// A GCM message with action "new-notification" posts a notification; its content intent is
		// then delivered while Notifications is in front.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("server", data);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		// Pause, stop and save state before the new intent arrives, as when the app goes to the
		// background.
		c.pause().stop().saveInstanceState(new Bundle());
		c.newIntent(tapped).restart().resume();
		settle(main);
		assertTrue(shown(main) instanceof FileListFragment);
		assertEquals("My Files", title(main));

		// A share sent to the app while it runs: the launcher screen takes it and passes it on
		open(main, 1);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
		// The launcher screen receives the SEND intent and starts the next activity; that intent
		// is handed to the running main screen.
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, send).setup().get();
		c.pause().stop().saveInstanceState(new Bundle());
		c.newIntent(shadowOf(setUp).getNextStartedActivity()).restart().resume();
		settle(main);
		assertTrue(shown(main) instanceof FileListFragment);
	}
}
