/*
 * Drives the My Files list in MainActivity under Robolectric, against a server that a second
 * session of the same account changes between steps. Helpers read the laid-out rows keyed by their
 * first text line, tap and long-press rows, open the per-row popup, fire options-menu items and
 * fake a pull-to-refresh gesture, then idle so the work they start finishes before the asserts.
 * Started intents are read back from the shadow activity, and the file they point at is read as
 * UTF-8, to check which content was opened, exported or faxed. Seed the server first, then call
 * start(): it sets controller, main and files, which every row helper needs.
 */
package com.weltatia.verosync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.weltatia.verosync.model.BrowserEntry;
import com.weltatia.verosync.model.FileVersionsDialog;
import com.weltatia.verosync.model.RenameDialog;
import com.weltatia.verosync.rest.RestClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** My Files (FileListFragment in MainActivity): browse, refresh, open, export, fax, versions and the row menus. */
public class MyFilesTest extends AppTest {
	/**
	 * Second RestClient on the same account; tests seed and change folders and files through it,
	 * so the app sees those changes only after a refresh or a new start.
	 */
	RestClient other;
	ActivityController<MainActivity> controller;
	MainActivity main;
	/**
	 * Set by start(); every row helper reads its list view, so calling one earlier fails on a null
	 * fragment.
	 */
	FileListFragment files;

	/** A second session of the account through the app's own RestClient, to change the server behind the app's back. */
	@Before
	public void secondSession() {
		other = client(ALICE);
	}

	/**
	 * Adds the folder through the second session, asserts the call returned 0, then looks up its
	 * id by parent and name so it can serve as a parent itself; tests pass 0 for the top level.
	 */
	int folder(int parent, String name) {
		assertEquals(0, other.addFolder(parent, name));
		return id(other, parent, name);
	}

	void start() {
		controller = launch(ALICE);
		main = controller.get();
		// Lets the first listing load before the fragment is fetched and its rows are read.
		idle();
		files = (FileListFragment) app.getMyFilesFragment();
	}

	/** The rows as the list shows them, by their first line. */
	Map<String, View> rows() {
		// Insertion order keeps the on-screen order, which names() hands to asList comparisons;
		// two rows with the same first line would keep only the later view.
		Map<String, View> rows = new LinkedHashMap<>();
		// Children exist only after layout, and only attached children are seen, so a row scrolled
		// out of view would be missing from the map.
		ListView list = laidOut(files.listView.getRefreshableView());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.folder_view_list_entry_text1);
			// Children without the first-line text view are skipped.
			if (t != null) rows.put(t.getText().toString(), list.getChildAt(i));
		}
		return rows;
	}

	List<String> names() {
		return new ArrayList<>(rows().keySet());
	}

	View row(String name) {
		// Fails with the current names in the message, so a missing row shows what the list held
		// instead.
		assertTrue(name + " not in " + names(), rows().containsKey(name));
		return rows().get(name);
	}

	void tap(String name) {
		ListView list = files.listView.getRefreshableView();
		// Passes the row's adapter position from getPositionForView rather than its child index,
		// so the click names the item the list itself reports for that view.
		list.performItemClick(row(name), list.getPositionForView(row(name)), 0);
		idle();
	}

	/** Long-presses a row; returns the titles of the context menu shown. */
	List<String> longPress(String name) {
		ListView list = files.listView.getRefreshableView();
		Dialog before = ShadowDialog.getLatestDialog();
		list.getOnItemLongClickListener().onItemLongClick(list, row(name), list.getPositionForView(row(name)), 0);
		// If the long press opened no new dialog, the latest dialog is still the earlier one and
		// an empty list comes back, which is how a row without a menu is detected.
		return ShadowDialog.getLatestDialog() == before ? new ArrayList<>() : items();
	}

	/** Taps a row's menu icon; returns the titles of the QuickAction popup. */
	List<String> quickActions(String name) {
		row(name).findViewById(R.id.folder_view_list_entry_menu_icon).performClick();
		List<String> titles = new ArrayList<>();
		// The latest popup window's content view holds one TextView per action, in display order.
		ViewGroup track = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < track.getChildCount(); i++) titles.add(((TextView) track.getChildAt(i)).getText().toString());
		return titles;
	}

	void quickAction(String title) {
		ViewGroup track = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			// Clicks each entry whose text matches; with no match nothing is clicked, but the idle
			// still runs.
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title)) track.getChildAt(i).performClick();
		}
		idle();
	}

	void menu(int id) {
		// Builds a fresh menu and fills it through the activity's own onCreateOptionsMenu so the
		// id can be found, then selects it as the action bar would.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/** Pulls the list down past its header and lets go, as a finger would. */
	void pull() {
		// Lays the list out first so the gesture works on real view heights.
		laidOut(files.listView.getRefreshableView());
		touch(files.listView, MotionEvent.ACTION_DOWN, 10);
		// Forty moves, 40 pixels apart from y=40 to y=1600, drag the list far past its header
		// before the release at 1600.
		for (int y = 40; y <= 1600; y += 40) touch(files.listView, MotionEvent.ACTION_MOVE, y);
		touch(files.listView, MotionEvent.ACTION_UP, 1600);
		idle();
	}

	static void touch(View v, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// x stays at 10, down time and event time are both the current uptime, and meta state is
		// 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	Intent started() {
		// Returns the next started intent and takes it off the queue, or null when nothing was
		// started.
		return shadowOf(main).getNextStartedActivity();
	}

	static String text(Intent viewed) throws Exception {
		// VIEW intents carry the file as their data, SEND intents as EXTRA_STREAM; either way the
		// URI's path is read straight from disk.
		Uri uri = viewed.getData() != null ? viewed.getData() : (Uri) viewed.getParcelableExtra(Intent.EXTRA_STREAM);
		return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
	}

	void installFaxApp() throws Exception {
		// Registers an activity in the fax package with a MAIN/LAUNCHER filter, so the package
		// manager reports that package as having a launchable activity.
		ComponentName fax = new ComponentName(BisApplication.FAX_PACKAGE, BisApplication.FAX_PACKAGE + ".Fax");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(fax);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(fax, launcher);
	}

	/** The rows of the versions dialog ("name | date"); taps the named one as a finger would. */
	List<String> versions(String tap) {
		// The rows exist only once the dialog's list has been laid out.
		ListView lv = laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.lv_file_versions_versions_list));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView name = lv.getChildAt(i).findViewById(R.id.file_versions_entry_file_name);
			rows.add(name.getText() + " | " + ((TextView) lv.getChildAt(i).findViewById(R.id.file_versions_entry_file_created)).getText());
			if (name.getText().toString().equals(tap)) {
				// The tap reaches the name's text view as a raw down and up at y=1, not as
				// performClick.
				touch(name, MotionEvent.ACTION_DOWN, 1);
				touch(name, MotionEvent.ACTION_UP, 1);
			}
		}
		// A single idle after every row has been read, so an open started by the tap runs before
		// the rows are returned.
		idle();
		return rows;
	}

	String title() {
		return ((TextView) files.rootView.findViewById(R.id.folder_name_view)).getText().toString();
	}

	int icon(String row) {
		// Resource id the row's icon drawable was built from, compared with R.drawable ids.
		return shadowOf(((ImageView) row(row).findViewById(R.id.folder_view_list_entry_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void browseDownAndUpKeepsItsPlaceWhileTheDeviceBrowserIsUsed() throws Exception {
		// Docs holds a subfolder and a file, and two files sit at the top, so the test can go two
		// levels down and the icons can be checked by file type.
		int docs = folder(0, "Docs");
		folder(docs, "Sub");
		put(other, docs, "inner.pdf", "pdf");
		put(other, 0, "notes.txt", "hello");
		put(other, 0, "report.pdf", "pdf");
		start();
		assertEquals("My Files", title());
		assertEquals(asList("Docs", "notes.txt", "report.pdf"), names());
		assertEquals(R.drawable.ic_folder, icon("Docs"));
		assertEquals(R.drawable.ic_txt, icon("notes.txt"));
		assertEquals(R.drawable.ic_pdf, icon("report.pdf"));
		String date = ((TextView) row("notes.txt").findViewById(R.id.folder_view_list_entry_text2)).getText().toString();
		// Second line of a file row: "hello" is 5 bytes, followed by a relative age.
		assertTrue(date, date.matches("5 bytes, \\d+ \\w+ ago"));

		tap("Docs");
		assertEquals("Docs", title());
		// Inside a folder the first row is an "Up to" entry naming the parent.
		assertEquals(asList("Up to My Files", "Sub", "inner.pdf"), names());
		tap("Sub");
		assertEquals("Sub", title());
		assertEquals(asList("Up to Docs"), names());

		// Add File opens the device browser; it goes into a folder of its own, and My Files comes back where it was.
		controller.pause().stop();
		menu(R.id.menu_option_add);
		choose("Add File");
		ActivityController<FileBrowserActivity> browser = AppTest.<FileBrowserActivity>next(main);
		List<BrowserEntry> device = app.getFolderListing().getEntries();
		int pos = 0;
		while (!device.get(pos).isFolder() || device.get(pos).isUpEntry() || !new File("/" + device.get(pos).getName()).canRead()) pos++;
		String deviceFolder = device.get(pos).getName();
		((ListView) browser.get().findViewById(R.id.favorites_list_view)).performItemClick(null, pos, 0);
		assertEquals(deviceFolder, ((TextView) browser.get().findViewById(R.id.folder_name_view)).getText().toString());
		browser.pause().stop().destroy();
		// After the browser is destroyed, My Files resumes and must still show Sub, not its root.
		controller.restart().resume();
		idle();
		assertEquals("Sub", title());
		assertEquals(asList("Up to Docs"), names());

		tap("Up to Docs");
		assertEquals("Docs", title());
		tap("Up to My Files");
		assertEquals("My Files", title());
		assertEquals(asList("Docs", "notes.txt", "report.pdf"), names());
		// and the device browser, opened again, is still in its folder
		FileBrowserActivity again = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
		assertEquals(deviceFolder, ((TextView) again.findViewById(R.id.folder_name_view)).getText().toString());
	}

	@Test
	public void refreshShowsFilesAddedOnTheServerAndOfflineSendsNothing() throws Exception {
		put(other, 0, "notes.txt", "hello");
		start();
		put(other, 0, "menu.txt", "added");
		menu(R.id.menu_option_refresh);
		// The menu refresh brings in the file added after start, listed in name order.
		assertEquals(asList("menu.txt", "notes.txt"), names());
		put(other, 0, "pulled.txt", "added");
		pull();
		assertEquals(asList("menu.txt", "notes.txt", "pulled.txt"), names());
		// The pull's refresh has already finished by the end of idle.
		assertFalse(files.listView.isRefreshing());

		offline();
		put(other, 0, "late.txt", "added");
		pull();
		assertEquals("no network connection detected", ShadowToast.getTextOfLatestToast());
		assertFalse(files.listView.isRefreshing());
		// Cleared so the next check proves the menu refresh shows its own toast.
		ShadowToast.reset();
		menu(R.id.menu_option_refresh);
		assertEquals("no network connection detected", ShadowToast.getTextOfLatestToast());
		// Offline, neither the pull nor the menu refresh fetched late.txt.
		assertEquals(asList("menu.txt", "notes.txt", "pulled.txt"), names());
	}

	@Test
	public void openViewsTheCachedCopyUntilTheServerHasANewerVersion() throws Exception {
		put(other, 0, "notes.txt", "version 1");
		put(other, 0, "gone.txt", "x");
		start();
		// Cancelled before its background work begins, the open still ends, so the next one runs.
		ShadowPausedAsyncTask.overrideExecutor(work -> {});
		ListView list = files.listView.getRefreshableView();
		list.performItemClick(row("notes.txt"), list.getPositionForView(row("notes.txt")), 0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Cancelling the open's dialog must end that open, or the tap below would not start a
		// viewer.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		tap("notes.txt");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
		// The viewer gets the copy in the downloaded-files directory, stored under the file's own
		// name.
		assertEquals(app.getDownloadedFilesDir() + "/notes.txt", view.getData().getPath());
		assertEquals("version 1", text(view));

		put(other, 0, "notes.txt", "version 2");
		// After a refresh the newer server version replaces the cached copy when the file is
		// opened.
		menu(R.id.menu_option_refresh);
		tap("notes.txt");
		assertEquals("version 2", text(started()));

		// Gone from the server: the same version still opens, from the encrypted cache.
		assertEquals(0, other.deleteNode(id(other, 0, "notes.txt"), true));
		assertEquals(0, other.deleteNode(id(other, 0, "gone.txt"), true));
		tap("notes.txt");
		assertEquals("version 2", text(started()));
		// A file id the server no longer knows, with nothing cached: an error and no viewer.
		tap("gone.txt");
		assertEquals("Error, failed to load file gone.txt, error detected", ShadowToast.getTextOfLatestToast());
		assertEquals(null, started());
	}

	@Test
	public void exportSendsAndFaxGoesToTheFaxAppOnlyWhenOneIsInstalled() throws Exception {
		put(other, 0, "notes.txt", "hello");
		start();
		// Without a fax app the long-press menu has no Fax entry; Export is then chosen from that
		// menu.
		assertFalse(longPress("notes.txt").contains("Fax"));
		choose("Export");
		Intent send = started();
		assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
		assertEquals("hello", text(send));

		installFaxApp();
		assertTrue(longPress("notes.txt").contains("Fax"));
		choose("Fax");
		Intent fax = started();
		// The fax intent is sent straight to the fax package's component.
		assertEquals(Intent.ACTION_SEND + " " + BisApplication.FAX_PACKAGE, fax.getAction() + " " + fax.getComponent().getPackageName());
		assertEquals("hello", text(fax));
	}

	@Test
	public void versionsListsDatesAndOpensAnOlderVersion() throws Exception {
		put(other, 0, "notes.txt", "version 1");
		// Two uploads of the same name make two versions of one file.
		put(other, 0, "notes.txt", "version 2");
		put(other, 0, "gone.txt", "x");
		start();
		longPress("notes.txt");
		choose("Versions");
		assertEquals("notes.txt", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		List<String> rows = versions("Version 1");
		assertEquals(2, rows.size());
		// Newest version first; each row pairs its name with a relative age.
		assertTrue(rows.toString(), rows.get(0).matches("Version 2 \\| \\d+ \\w+ ago") && rows.get(1).matches("Version 1 \\| \\d+ \\w+ ago"));
		assertEquals("version 1", text(started()));
		// The row itself still opens the newest version.
		tap("notes.txt");
		assertEquals("version 2", text(started()));

		assertEquals(0, other.deleteNode(id(other, 0, "gone.txt"), true));
		longPress("gone.txt");
		choose("Versions");
		assertEquals("Failed retrieval of versions data for file gone.txt", ShadowToast.getTextOfLatestToast());
		// For a deleted file only a toast appears, and no versions dialog opens.
		assertFalse(ShadowDialog.getLatestDialog() instanceof FileVersionsDialog);
	}

	@Test
	public void rowMenusOfferEachKindOfRowItsActionsAndReachTheirJobs() throws Exception {
		folder(0, "Docs");
		put(other, 0, "notes.txt", "hello");
		start();
		// Files get a longer long-press menu than folders; the popup shows a shorter set and puts
		// the rest under More.
		assertEquals(asList("Rename", "Delete", "Share", "Versions", "Add to Favorites", "Export"), longPress("notes.txt"));
		assertEquals(asList("Rename", "Delete", "Share"), longPress("Docs"));
		assertEquals(asList("Favorite", "Rename", "Share", "More"), quickActions("notes.txt"));
		assertEquals(asList("Rename", "Share", "Delete"), quickActions("Docs"));
		tap("Docs");
		assertEquals(new ArrayList<>(), longPress("Up to My Files"));
		// The "Up to" row has no menu and its menu icon is hidden.
		assertEquals(View.INVISIBLE, row("Up to My Files").findViewById(R.id.folder_view_list_entry_menu_icon).getVisibility());
		tap("Up to My Files");

		quickActions("notes.txt");
		quickAction("Favorite");
		// Favoriting a file shows the overlay on its icon and switches the long-press entry to
		// removal.
		assertEquals(View.VISIBLE, row("notes.txt").findViewById(R.id.folder_view_list_entry_icon_overlay).getVisibility());
		assertTrue(longPress("notes.txt").contains("Remove from Favorites"));
		choose("Rename");
		assertTrue(ShadowDialog.getLatestDialog() instanceof RenameDialog);
		quickActions("Docs");
		quickAction("Delete");
		// The delete confirmation is titled with the folder's name.
		assertEquals("Docs", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		longPress("Docs");
		choose("Share");
		// Sharing a folder offers a second choice between sharing it and sending a link.
		assertEquals(asList("Share this folder", "Send a link"), items());
		quickActions("notes.txt");
		quickAction("Share");
		assertEquals(ShareLinkActivity.class.getName(), started().getComponent().getClassName());

		quickActions("notes.txt");
		quickAction("More");
		// More lists the file actions the popup leaves out.
		assertEquals(asList("Versions", "Delete", "Export"), items());
		choose("Export");
		assertEquals("hello", text(started()));
		quickActions("notes.txt");
		quickAction("More");
		choose("Versions");
		assertTrue(ShadowDialog.getLatestDialog() instanceof FileVersionsDialog);
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenThePopupShowsEveryActionAndFaxOnlyWithAFaxApp() throws Exception {
		put(other, 0, "notes.txt", "hello");
		start();
		// On a large screen the popup lists every file action directly, with no More entry.
		assertEquals(asList("Favorite", "Rename", "Share", "Versions", "Delete", "Export"), quickActions("notes.txt"));
		installFaxApp();
		// With a fax app installed, Fax is added as the last action.
		assertEquals(asList("Favorite", "Rename", "Share", "Versions", "Delete", "Export", "Fax"), quickActions("notes.txt"));
		quickAction("Fax");
		Intent fax = started();
		assertEquals(BisApplication.FAX_PACKAGE, fax.getComponent().getPackageName());
		assertEquals("hello", text(fax));
	}
}
