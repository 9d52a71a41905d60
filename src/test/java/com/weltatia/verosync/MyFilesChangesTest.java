/*
 * Exercises changes to My Files made through the app's own dialogs and menus: new folders, renames
 * and deletes. It also covers every way in for an upload, namely the system file chooser, the
 * photo picker, the camera, the app's device browser and share intents from other apps. Each test
 * starts the launcher for ALICE, which goes on to MainActivity. The test keeps that activity's
 * controller so it can pause, stop, restart and hand new intents to it, as the platform does when
 * another activity covers it. Rows are read from the list adapter, with null for the header and
 * footer, and results are checked through toasts, cached DocFile records and downloads through a
 * second session.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltatia.verosync.model.DocFile;
import com.weltatia.verosync.model.SecureFileMgr;
import com.weltatia.verosync.rest.RestClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Files: new folder, rename, delete and the ways in of an upload, against the stand-in server. */
public class MyFilesChangesTest extends AppTest {
	/**
	 * Kept so that browser, handOn and camera can drive the lifecycle of the same MainActivity
	 * instance.
	 */
	ActivityController<MainActivity> mainCtl;
	MainActivity main;

	/** The device's media store: its content Uris give the file path in the DATA column (no row for no file). */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider itself; media sets the path before
		 * registering the provider, and query reads it.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Every query gets the same answer whatever Uri, projection or selection it asks for: a
		 * one-row cursor holding the path, or an empty cursor when path is null.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (path != null) c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static Uri media(File f) {
		Media.path = f == null ? null : f.getPath();
		// Registered under the authority "media", which MediaStore content Uris use, so the app's
		// queries on such Uris reach this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		// The appended row id does not matter, because the provider ignores the Uri.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
	}

	/** Opens the launcher (or hands it another app's intent) for ALICE; it goes on to MainActivity. */
	void start(Intent intent) {
		configure(ALICE);
		// The given intent is passed to SetUpActivity, so share intents arrive as another app
		// would send them.
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, intent).setup().get();
		mainCtl = next(setUp);
		main = mainCtl.get();
		idle();
	}

	void start() {
		start(new Intent(Intent.ACTION_MAIN));
	}

	static File deviceFile(String path, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Menu add, then the item of the Add dialog: 0 New Folder, 1 Add File, 2 Add Photo. */
	void add(int item) {
		menu(main, R.id.menu_option_add);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	ListView list(int id) {
		return ((PullToRefreshListView) main.findViewById(id)).getRefreshableView();
	}

	/** The names the rows show (null for the pull-to-refresh header and footer). */
	static List<String> rows(ListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Builds each row fresh from the adapter with no convert view, so rows off screen are
			// read too; the header and footer lack the name text and give null.
			TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.folder_view_list_entry_text1);
			names.add(t == null ? null : t.getText().toString());
		}
		return names;
	}

	List<String> rows(int id) {
		return rows(list(id));
	}

	List<String> rows() {
		return rows(R.id.current_folder_list_view);
	}

	View row(int id, String name) {
		int p = rows(id).indexOf(name);
		assertTrue(name + " not listed", p >= 0);
		// Turns the adapter position into a child index by subtracting the first visible position,
		// so the row must be on screen.
		return list(id).getChildAt(p - list(id).getFirstVisiblePosition());
	}

	void click(String name) {
		int p = rows().indexOf(name);
		list(R.id.current_folder_list_view).performItemClick(row(R.id.current_folder_list_view, name), p, p);
		idle();
	}

	/** Long press on a row, then the item of the context menu with that title. */
	void contextItem(int id, String name, int title) {
		ListView lv = list(id);
		int p = rows(id).indexOf(name);
		// Calls the long-click listener directly; the app answers with its context menu as an
		// AlertDialog, whose items are then searched by title.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(id, name), p, p);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; ; i++) {
			// Titles are compared with the string resource, so the lookup follows the app's own
			// text.
			if (menu.getListView().getAdapter().getItem(i).toString().equals(main.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
	}

	/** The row's menu icon, then the action of the popup with that title. */
	void popupItem(String name, int title) {
		row(R.id.current_folder_list_view, name).findViewById(R.id.folder_view_list_entry_menu_icon).performClick();
		ViewGroup actions = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; ; i++) {
			if (((TextView) actions.getChildAt(i)).getText().toString().equals(main.getString(title))) {
				actions.getChildAt(i).performClick();
				return;
			}
		}
	}

	/** Types a name into the open NewItemDialog or RenameDialog and presses OK; returns the toast. */
	String enterName(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_node_name)).setText(name);
		d.findViewById(R.id.btn_mgmt_node_ok).performClick();
		idle();
		// The latest toast carries the outcome, either the success text or an "Error, ..."
		// message.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Add File when another app picks files: the system file chooser answers with a file Uri. */
	void choose(File f) {
		choose(Uri.fromFile(f));
	}

	void choose(Uri uri) {
		installs(new Intent(Intent.ACTION_GET_CONTENT).setType("file/*"), "Files");
		add(1);
		Intent asked = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		// Answers the started request with the Uri, as a chooser would; idle then waits for the
		// upload task.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** My Files' context menu: Add to favorites, which keeps a copy in the cache. */
	void favorite(String name) {
		contextItem(R.id.current_folder_list_view, name, R.string.context_menu_file_add_to_favorites_desc);
		idle();
	}

	DocFile cached(int id) {
		// Null when the file has no cached copy.
		return new SecureFileMgr(app, main).getFile(app.getUsername(), app.getServerName(), id);
	}

	/** The id of the file My Files lists under that name. */
	int id(String name) {
		// Looks the name up in the tree the app holds for My Files, so the file must be in the
		// folder that tree was built from.
		return app.getMyFilesTree().getNodes().stream().filter(e -> name.equals(e.getName())).findFirst().get().getId();
	}

	/** Another app that takes the intent is installed. */
	void installs(Intent intent, String name) {
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.example." + name;
		other.activityInfo.name = name;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, other);
	}

	/** What the server holds, read through a second session of the app's own client. */
	String serverText(String name, int version) throws Exception {
		RestClient c = client(ALICE);
		File out = File.createTempFile("down", null);
		// Downloads that version into a temp file by the id My Files shows; 0 is the expected
		// result.
		assertEquals(0, c.downloadFile(id(name), version, out.getPath(), null));
		return new String(Files.readAllBytes(out.toPath()));
	}

	void drawer(int view) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, view, view);
		idle();
	}

	@Test
	public void newFolderAppearsInCurrentFolder() {
		start();
		add(0);
		assertEquals("Added folder Docs", enterName("Docs"));
		assertTrue(rows().contains("Docs"));
		click("Docs");
		// The new folder is made inside Docs, the folder now shown, whose name heads the screen.
		add(0);
		enterName("Sub");
		assertEquals("Docs", ((TextView) main.findViewById(R.id.folder_name_view)).getText().toString());
		assertTrue(rows().contains("Sub"));
		// Position 1 is the row just after the header; inside Docs it leads back up, as the
		// following asserts show.
		click(rows().get(1));
		assertTrue(rows().contains("Docs"));
		assertFalse(rows().contains("Sub"));
	}

	@Test
	public void dialogsRefuseBadNames() throws Exception {
		start();
		add(0);
		enterName("Docs");
		// a.txt is the rename target, and b.txt supplies a name clash for rename.
		choose(deviceFile("a.txt", "a"));
		choose(deviceFile("b.txt", "b"));
		String bad = "must not contain any of the following characters: " + BisApplication.INVALID_CHARS_WITH_PERCENT;
		// name, New Folder's message, Rename's message (null: not tried there)
		String[][] cases = { { "  ", "must specify a valid name", "must specify a valid name. Rename failed" },
				{ "a%b", "folder name " + bad, "name " + bad },
				{ "n".repeat(257), "folder name cannot be longer than 256 characters", "name cannot be longer than 256 characters" },
				{ "Docs", "folder name must be unique", null }, { "b.txt", null, "name must be unique" } };
		// Taken after setup, so the final comparison shows that no refused name reached the
		// server.
		List<String> before = rows();
		for (String[] c : cases) {
			// A case is tried in New Folder when its second entry is not null, and on a rename of
			// a.txt when its third is not null; "Docs" clashes only as a folder name, "b.txt" only
			// as a file name, and 257 characters is one past the limit of 256.
			if (c[1] != null) {
				add(0);
				assertEquals("Error, " + c[1], enterName(c[0]));
			}
			if (c[2] != null) {
				contextItem(R.id.current_folder_list_view, "a.txt", R.string.quick_menu_rename_desc);
				assertEquals("Error, " + c[2], enterName(c[0]));
			}
		}
		// Refresh reloads the listing from the server before the comparison.
		menu(main, R.id.menu_option_refresh);
		idle();
		assertEquals(before, rows());
	}

	@Test
	public void renameFileByContextMenuAndFolderByPopup() throws Exception {
		start();
		choose(deviceFile("a.txt", "a"));
		add(0);
		enterName("Docs");
		contextItem(R.id.current_folder_list_view, "a.txt", R.string.quick_menu_rename_desc);
		assertEquals("Renamed file c.txt", enterName("c.txt"));
		// Folders are renamed through the row's popup, files through the context menu.
		popupItem("Docs", R.string.quick_menu_rename_desc);
		assertEquals("Renamed folder Papers", enterName("Papers"));
		assertTrue(rows().containsAll(List.of("c.txt", "Papers")));
		assertFalse(rows().contains("a.txt") || rows().contains("Docs"));
	}

	@Test
	public void renameFromFavoritesRenamesCachedCopy() throws Exception {
		start();
		choose(deviceFile("a.txt", "a"));
		choose(deviceFile("b.txt", "b"));
		// The id is taken before the rename, so the cached record can still be found afterwards.
		int id = id("a.txt");
		favorite("a.txt");
		favorite("b.txt");
		drawer(1);
		contextItem(R.id.favorites_list_view, "a.txt", R.string.quick_menu_rename_desc);
		assertEquals("Renamed file d.txt", enterName("d.txt"));
		assertTrue(rows(R.id.favorites_list_view).contains("d.txt"));
		// Renaming from Favorites also renames the cached copy.
		assertEquals("d.txt", cached(id).getName());
		drawer(0);
		assertTrue(rows().contains("d.txt"));
		// The name of another favourite is refused, whatever folder My Files shows.
		add(0);
		enterName("Docs");
		click("Docs");
		drawer(1);
		contextItem(R.id.favorites_list_view, "d.txt", R.string.quick_menu_rename_desc);
		assertEquals("Error, name must be unique", enterName("b.txt"));
	}

	@Test
	public void deleteFileByContextMenuAndFolderByPopup() throws Exception {
		start();
		choose(deviceFile("a.txt", "a"));
		int id = id("a.txt");
		favorite("a.txt");
		add(0);
		enterName("Docs");
		contextItem(R.id.current_folder_list_view, "a.txt", R.string.quick_menu_delete_desc);
		confirm();
		assertEquals("Deleted file a.txt", ShadowToast.getTextOfLatestToast());
		// Deleting the file also drops its cached copy.
		assertNull(cached(id));
		popupItem("Docs", R.string.quick_menu_delete_desc);
		confirm();
		assertEquals("Deleted folder Docs", ShadowToast.getTextOfLatestToast());
		assertFalse(rows().contains("a.txt") || rows().contains("Docs"));
	}

	@Test
	public void uploadFromFileChooserAndPhotoPickerAgainMakesNewVersion() throws Exception {
		start();
		choose(deviceFile("notes.txt", "one"));
		assertEquals("added file notes.txt", ShadowToast.getTextOfLatestToast());
		int id = id("notes.txt");
		favorite("notes.txt");
		// Choosing the same name again uploads a second version: the cached copy is dropped, and
		// the server keeps both versions.
		choose(deviceFile("notes.txt", "two!"));
		assertNull(cached(id));
		assertEquals("one", serverText("notes.txt", 1));
		assertEquals("two!", serverText("notes.txt", 2));

		// Item 2 is Add Photo, which starts an ACTION_PICK request that is answered here with a
		// media Uri.
		add(2);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media(deviceFile("DCIM/photo.jpg", "jpeg"))));
		idle();
		assertTrue(rows().containsAll(List.of("notes.txt", "photo.jpg")));

		// A content Uri that the media store has no row for adds nothing, from the chooser or the picker.
		choose(media(null));
		assertEquals("Error, not able to add file, input file is missing", ShadowToast.getTextOfLatestToast());
		add(2);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(media(null)));
		// No idle is needed here, because the error toast is already shown once receiveResult
		// returns.
		assertEquals("Error, not able to add file, name is empty", ShadowToast.getTextOfLatestToast());
	}

	/** Add File when no app picks files: the app's own device browser, while MainActivity waits below it. */
	FileBrowserActivity browser() {
		add(1);
		// With no chooser installed, Add File starts FileBrowserActivity; pausing and stopping
		// MainActivity mirrors the browser covering it.
		mainCtl.pause().stop();
		return AppTest.<FileBrowserActivity>next(main).get();
	}

	static List<String> names(Activity browser) {
		return rows((ListView) browser.findViewById(R.id.favorites_list_view));
	}

	void open(Activity browser, int i) {
		ListView lv = (ListView) browser.findViewById(R.id.favorites_list_view);
		// Clicks with a freshly built row view, then runs only the main looper without waiting for
		// app tasks.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The browser's share, its one start of SetUpActivity, goes on to the waiting MainActivity. */
	void handOn(Activity browser) {
		Intent send = shadowOf(browser).getNextStartedActivity();
		// The browser must have started exactly one activity.
		assertNull(shadowOf(browser).getNextStartedActivity());
		handOn(send);
	}

	/** A share to SetUpActivity, which hands it to the waiting MainActivity. */
	void handOn(Intent send) {
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, send).setup().get();
		// SetUpActivity forwards the share to the waiting MainActivity as a new intent, which is
		// then restarted and resumed, as when the covering activity finishes.
		mainCtl.newIntent(shadowOf(setUp).getNextStartedActivity());
		mainCtl.restart().resume();
		idle();
	}

	@Test
	public void uploadFromDeviceBrowserAsksBeforeOverwriting() throws Exception {
		File report = deviceFile("report.txt", "first");
		deviceFile("sub/inner.txt", "inner");
		start();
		FileBrowserActivity browser = browser();
		// Walks down from the storage root one folder at a time; substring(1) drops the leading
		// slash so split yields no empty first name, e.g. "/a/b" gives [a, b].
		for (String dir : report.getParent().substring(1).split("/")) {
			open(browser, names(browser).indexOf(dir));
		}
		open(browser, names(browser).indexOf("sub"));
		assertTrue(names(browser).contains("inner.txt"));
		// Position 0 leads up a level, back to the folder that holds report.txt.
		open(browser, 0);
		TextView folder = (TextView) browser.findViewById(R.id.folder_name_view);
		assertEquals(report.getParentFile().getName(), folder.getText().toString());
		// Picking a file shares it to SetUpActivity.
		open(browser, names(browser).indexOf("report.txt"));
		handOn(browser);
		assertEquals("added file report.txt", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().contains("report.txt"));

		// The device copy changes and is picked again under a name My Files already has, so the
		// browser asks before overwriting.
		deviceFile("report.txt", "second");
		browser = browser();
		// No comes first and must start nothing, which the next pass checks; then Yes.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			assertNull(shadowOf(browser).getNextStartedActivity());
			open(browser, names(browser).indexOf("report.txt"));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("\nFile already exists in Verosync folder, do you want to overwrite it?\n", shadowOf(ask).getMessage().toString());
			ask.getButton(button).performClick();
		}
		// Lets the positive choice post its share before handOn reads it.
		shadowOf(Looper.getMainLooper()).idle();
		handOn(browser);
		// The overwrite uploads a second version holding the new text.
		assertEquals("second", serverText("report.txt", 2));
	}

	@Test
	public void uploadFromShareIntentOfAnotherApp() throws Exception {
		// A share from another app at launch is uploaded straight away.
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media(deviceFile("DCIM/shared.jpg", "shared"))));
		assertEquals("added file shared.jpg", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().contains("shared.jpg"));
		// Shared content that the media store has no row for is refused.
		mainCtl.pause().stop();
		handOn(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media(null)));
		assertEquals("Error, not able to add file", ShadowToast.getTextOfLatestToast());
	}

	/** Menu camera; the camera covers MainActivity, writes the photo if taken, and returns. */
	void camera(boolean take) throws Exception {
		// Registered before start so that a camera app resolves for ACTION_IMAGE_CAPTURE.
		installs(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Camera");
		start();
		menu(main, R.id.menu_option_camera);
		Intent shot = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		mainCtl.pause().stop();
		if (take) {
			// The photo goes to the path of the EXTRA_OUTPUT Uri that the app put in the request;
			// nothing is written when the shot is cancelled.
			Files.write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "jpeg".getBytes());
		}
		// Restart, then the result, then resume: the order in which the platform delivers a result
		// to an activity coming back to the front.
		mainCtl.restart();
		shadowOf(main).receiveResult(shot, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		mainCtl.resume();
		idle();
	}

	@Test
	public void cameraPhotoUploadsUnderDatedName() throws Exception {
		camera(true);
		String name = rows().get(1);
		// The expected name is photo_, then two two-digit fields, a four-digit field, a double
		// underscore, three two-digit fields and .jpg.
		assertTrue(name, name.matches("photo_\\d\\d_\\d\\d_\\d{4}__\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		assertEquals("jpeg", serverText(name, 1));
	}

	@Test
	public void cancelledCameraUploadsNothing() throws Exception {
		camera(false);
		menu(main, R.id.menu_option_refresh);
		idle();
		// Every row is null, so the list holds only its header and footer.
		assertTrue(rows().stream().allMatch(n -> n == null));
	}

	@Test
	public void uploadRefusesEmptyAndAppPrivateFiles() throws Exception {
		// A file inside the app's own files directory, shared back to the app as a file Uri with
		// no type set.
		File own = new File(app.getFilesDir(), "secret.txt");
		Files.write(own.toPath(), "own".getBytes());
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertEquals("Error, not able to add file", ShadowToast.getTextOfLatestToast());
		choose(deviceFile("empty.txt", ""));
		// A zero-byte file is refused with a message of its own.
		assertEquals("Error, not able to add file, file is 0 bytes", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().stream().allMatch(n -> n == null));
	}
}
