/*
 * Drives favourites end to end. Each test uploads files through a second RestClient session of
 * ALICE and launches MainActivity for the same account. It then works the My Files, Favorites and
 * Settings screens, checking the rows, the server's listing and the secure file store. Rows are
 * read from laid-out list children, and a trailing star records that a row's icon overlay is
 * visible, so one string compares names and favourite state at once. The field other stays set for
 * the whole test, both to seed the server and to read back what it holds.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.verosync.model.DocFile;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.NodeTree;
import com.weltatia.verosync.model.SecureFileMgr;
import com.weltatia.verosync.rest.RestClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites and the encrypted offline cache, from the screens against the stand-in server. */
public class FavoritesTest extends AppTest {
	/**
	 * Set by start and reused by onServer, and by tests that upload new versions or delete files
	 * behind the app's back.
	 */
	RestClient other;

	/** A second session of the account through the app's own RestClient; puts the files on the server. */
	MainActivity start(String... files) throws Exception {
		// The files are put before the launch, so the first load of My Files already lists them.
		other = client(ALICE);
		for (String name : files) put(other, 0, name, "data of " + name);
		MainActivity main = launchAs(ALICE);
		idle();
		return main;
	}

	List<String> onServer() {
		// Lists the root folder, id 0, through the second session, so the result reflects the
		// server rather than the app's own trees.
		assertEquals(0, other.getFolderChangeSet(0, ""));
		List<String> names = new ArrayList<>();
		for (FileEntry f : other.getFileChanges()) names.add(f.getName());
		return names;
	}

	static List<View> rows(ListView list) {
		laidOut(list);
		List<View> rows = new ArrayList<>();
		// Only children with a tag count as rows; untagged children, such as list headers or
		// footers, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getTag() != null) rows.add(list.getChildAt(i));
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The names of a file list, a star marking a starred row. */
	static String names(ListView list) {
		List<String> names = new ArrayList<>();
		// For example, a starred notes.txt and an unstarred plan.pdf give "[notes.txt*,
		// plan.pdf]".
		for (View row : rows(list)) names.add(text(row, R.id.folder_view_list_entry_text1)
				+ (row.findViewById(R.id.folder_view_list_entry_icon_overlay).getVisibility() == View.VISIBLE ? "*" : ""));
		return names.toString();
	}

	static View row(ListView list, String name) {
		for (View row : rows(list)) if (text(row, R.id.folder_view_list_entry_text1).equals(name)) return row;
		// The failure message carries the current listing, so a missing row shows what was there
		// instead.
		throw new AssertionError("no row " + name + " in " + names(list));
	}

	/** A long press on a row, which opens the context menu, then one of its items. */
	static void contextItem(ListView list, String name, android.support.v4.app.Fragment owner, int item) {
		View row = row(list, name);
		// The long-click listener expects the adapter position of the row, not its child index.
		int pos = list.getPositionForView(row);
		// Calls the listener directly so the fragment records the pressed row before the context
		// item is dispatched; the RoboMenuItem carries only the item id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
		owner.onContextItemSelected(new RoboMenuItem(item));
		idle();
	}

	FileListFragment myFiles(MainActivity main) {
		// Indexes as the tests use them: 0 My Files, 1 Favorites, 2 Settings.
		main.selectFragment(0);
		idle();
		// The fragment is read back from the application after each switch, and callers fetch its
		// list again rather than keeping an old reference.
		return (FileListFragment) app.getMyFilesFragment();
	}

	FavoritesFragment favorites(MainActivity main) {
		main.selectFragment(1);
		idle();
		return (FavoritesFragment) app.getFavoritesFragment();
	}

	/** The options menu's Refresh, as the platform performs it. */
	static void refresh(MainActivity main) {
		// menu() goes through the platform's panel calls and asserts the item is visible, so
		// Refresh must be offered for this to pass.
		menu(main, R.id.menu_option_refresh);
		idle();
	}

	@Test
	public void addAndRemoveInMyFilesStarsRowsAndFillsFavorites() throws Exception {
		MainActivity main = start("notes.txt", "plan.pdf");
		FileListFragment files = myFiles(main);
		ListView list = files.listView.getRefreshableView();
		assertEquals("[notes.txt, plan.pdf]", names(list));
		contextItem(list, "notes.txt", files, R.id.file_add_to_favorites);
		assertEquals("[notes.txt*, plan.pdf]", names(list));
		// The row popup's Favorite action.
		row(list, "plan.pdf").findViewById(R.id.folder_view_list_entry_menu_icon).performClick();
		// For an unstarred file, the popup's first child is expected to be the Favorite action.
		TextView action = (TextView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals("Favorite", action.getText().toString());
		action.performClick();
		idle();
		assertEquals("[notes.txt*, plan.pdf*]", names(list));

		// Kept encrypted in the secure store.
		DocFile doc = new SecureFileMgr(app, app).getFile(ALICE, app.getServerName(), ((FileEntry) app.getMyFilesTree().getNode(0)).getId());
		byte[] blob = Files.readAllBytes(new File(app.getSecureFilesDir(), doc.getNameOnDisk()).toPath());
		// ISO-8859-1 maps every byte to one char, so any blob decodes, and the plaintext prefix
		// "data of" would be found if it were stored unencrypted.
		assertFalse(new String(blob, StandardCharsets.ISO_8859_1).contains("data of"));

		FavoritesFragment fav = favorites(main);
		ListView flist = fav.listView.getRefreshableView();
		assertEquals("[notes.txt*, plan.pdf*]", names(flist));
		// Comparing constant states checks that each icon comes from the drawable for its file
		// type, .txt versus .pdf.
		assertEquals(main.getResources().getDrawable(R.drawable.ic_txt).getConstantState(),
				((ImageView) row(flist, "notes.txt").findViewById(R.id.folder_view_list_entry_icon)).getDrawable().getConstantState());
		assertEquals(main.getResources().getDrawable(R.drawable.ic_pdf).getConstantState(),
				((ImageView) row(flist, "plan.pdf").findViewById(R.id.folder_view_list_entry_icon)).getDrawable().getConstantState());

		files = myFiles(main);
		list = files.listView.getRefreshableView();
		// The same context item on a starred file removes it, as the next two asserts show for
		// both lists.
		contextItem(list, "notes.txt", files, R.id.file_add_to_favorites);
		assertEquals("[notes.txt, plan.pdf*]", names(list));
		assertEquals("[plan.pdf*]", names(favorites(main).listView.getRefreshableView()));
	}

	/** Adds both of My Files' files to the favourites and opens Favorites. */
	FavoritesFragment bothFavorites(MainActivity main) {
		FileListFragment files = myFiles(main);
		contextItem(files.listView.getRefreshableView(), "notes.txt", files, R.id.file_add_to_favorites);
		contextItem(files.listView.getRefreshableView(), "plan.pdf", files, R.id.file_add_to_favorites);
		return favorites(main);
	}

	@Test
	public void favoritesRenameDeleteAndOpenFromCacheWithServerDown() throws Exception {
		MainActivity main = start("notes.txt", "plan.pdf");
		FavoritesFragment fav = bothFavorites(main);
		ListView list = fav.listView.getRefreshableView();

		contextItem(list, "plan.pdf", fav, R.id.rename_file);
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.et_node_name)).setText("plan2.pdf");
		rename.findViewById(R.id.btn_mgmt_node_ok).performClick();
		idle();
		// Renaming from Favorites renames the file on the server too, checked through the second
		// session.
		assertEquals("[notes.txt*, plan2.pdf*]", names(list));
		assertEquals("[notes.txt, plan2.pdf]", onServer().toString());

		contextItem(list, "notes.txt", fav, R.id.delete_file);
		confirm();
		assertEquals("[plan2.pdf*]", names(list));
		assertEquals("[plan2.pdf]", onServer().toString());
		// Deleting the favourite also drops its cached copy, which leaves one record in the store.
		assertEquals(1, new SecureFileMgr(app, app).getFileCount(ALICE, app.getServerName()));

		// With the server gone, opening the file has to use the encrypted cache.
		server.stop();
		View row = row(list, "plan2.pdf");
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The opened text is still what was uploaded as plan.pdf, since the rename changed only
		// the name; the ACTION_VIEW data points to a readable plaintext file.
		assertEquals("data of plan.pdf", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));

		// A check that cannot reach the server keeps the favourite.
		NodeTree before = app.getFavoritesTree();
		refresh(main);
		// A refresh that cannot reach the server still builds a new favourites tree, and the row
		// survives it.
		assertNotSame(before, app.getFavoritesTree());
		assertEquals("[plan2.pdf*]", names(list));
	}

	@Test
	public void openingANewerVersionOfAFavoriteKeepsItAFavorite() throws Exception {
		MainActivity main = start("notes.txt");
		FileListFragment files = myFiles(main);
		ListView list = files.listView.getRefreshableView();
		contextItem(list, "notes.txt", files, R.id.file_add_to_favorites);
		// Version two is uploaded through the second session, and the refresh lets My Files see
		// it.
		put(other, 0, "notes.txt", "second version");
		refresh(main);
		View row = row(list, "notes.txt");
		// Opening the file loads the newer version into the cache.
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
		refresh(main);
		assertEquals("[notes.txt*]", names(list));
		DocFile doc = new SecureFileMgr(app, app).getFile(ALICE, app.getServerName(), ((FileEntry) app.getMyFilesTree().getNode(0)).getId());
		// The cached record now holds version 2, and the row stays starred in both lists.
		assertEquals(2, doc.getVersion());
		assertEquals("[notes.txt*]", names(favorites(main).listView.getRefreshableView()));
	}

	@Test
	public void refreshDropsFavoriteGoneFromServerAndOfflineRebuildsFromStore() throws Exception {
		MainActivity main = start("notes.txt", "plan.pdf");
		FavoritesFragment fav = bothFavorites(main);
		ListView list = fav.listView.getRefreshableView();
		assertEquals("[notes.txt*, plan.pdf*]", names(list));

		// Deleted on the server through the second session; the refresh then drops that favourite
		// from the list.
		assertEquals(0, other.deleteNode(id(other, 0, "notes.txt"), true));
		refresh(main);
		assertEquals("[plan.pdf*]", names(list));

		offline();
		NodeTree before = app.getFavoritesTree();
		// Offline, the refresh shows the no-network toast and still builds a new tree, which keeps
		// the stored favourite.
		refresh(main);
		assertEquals("no network connection detected", ShadowToast.getTextOfLatestToast());
		assertNotSame(before, app.getFavoritesTree());
		assertEquals("[plan.pdf*]", names(list));
	}

	@Test
	public void settingsListsCachedFilesAndDeletesSelectedOrAll() throws Exception {
		MainActivity main = start("notes.txt", "plan.pdf", "readme.txt");
		// Settings is opened first, before anything has been cached.
		main.selectFragment(2);
		idle();
		SettingsFragment settings = (SettingsFragment) app.getSettingsFragment();
		assertEquals("cache is empty", settings.manageFilesDescText.getText().toString());
		settings.manageFilesLayout.performClick();
		idle();
		assertEquals("Cache is empty", ShadowToast.getTextOfLatestToast());
		// With an empty cache, the click shows only a toast and opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		FileListFragment files = myFiles(main);
		ListView list = files.listView.getRefreshableView();
		contextItem(list, "notes.txt", files, R.id.file_add_to_favorites);
		contextItem(list, "plan.pdf", files, R.id.file_add_to_favorites);
		View readme = row(list, "readme.txt");
		// Opening a file that is not a favourite also caches it, but without a star.
		list.performItemClick(readme, list.getPositionForView(readme), 0);
		idle();

		main.selectFragment(2);
		idle();
		settings = (SettingsFragment) app.getSettingsFragment();
		// Each file holds "data of " (8 bytes) plus its name: notes.txt 8+9=17, plan.pdf 8+8=16
		// and readme.txt 8+10=18, 51 bytes in all.
		assertEquals("cache using 51.0 bytes", settings.manageFilesDescText.getText().toString());
		settings.manageFilesLayout.performClick();
		ListView cached = ShadowDialog.getLatestDialog().findViewById(R.id.lv_settings_manage_files_list);
		List<String> shown = new ArrayList<>();
		for (View row : rows(cached)) shown.add(text(row, R.id.settings_manage_files_entry_file_name) + " " + text(row, R.id.settings_manage_files_entry_file_size)
				+ (row.findViewById(R.id.settings_manage_files_entry_icon_overlay).getVisibility() == View.VISIBLE ? "*" : ""));
		assertEquals("[notes.txt 17.0 bytes*, plan.pdf 16.0 bytes*, readme.txt 18.0 bytes]", shown.toString());
		// Ticks the delete box of the third row, readme.txt.
		rows(cached).get(2).findViewById(R.id.settings_manage_files_entry_delete_cb).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_settings_manage_files_list_delete).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\nAre you sure you want to delete 1 file?\n", shadowOf(sure).getMessage().toString());
		confirm();
		assertEquals("Deleted 1 file", ShadowToast.getTextOfLatestToast());
		// 51 - 18 = 33 bytes remain, which are the two favourites.
		assertEquals("cache using 33.0 bytes", settings.manageFilesDescText.getText().toString());

		settings.manageFilesLayout.performClick();
		Dialog manage = ShadowDialog.getLatestDialog();
		assertEquals(2, rows((ListView) manage.findViewById(R.id.lv_settings_manage_files_list)).size());
		// The header box selects every row, here both remaining files.
		manage.findViewById(R.id.cbDeleteHdr).performClick();
		manage.findViewById(R.id.btn_settings_manage_files_list_delete).performClick();
		confirm();
		assertEquals("Deleted 2 files", ShadowToast.getTextOfLatestToast());
		assertEquals("cache is empty", settings.manageFilesDescText.getText().toString());
		// Only .nomedia is left in the secure files directory, so deleting from Settings removes
		// the encrypted blobs themselves.
		assertEquals("[.nomedia]", java.util.Arrays.toString(new File(app.getSecureFilesDir()).list()));
		// Clearing the cache also empties Favorites.
		assertEquals("[]", names(favorites(main).listView.getRefreshableView()));
	}
}
