/*
 * Robolectric tests of sharing: sending links to files and folders, sharing a folder with another
 * account, managing shared-folder members, and unsharing. Before each test the server is restarted
 * with three accounts, and the fake Contacts provider is registered under the ContactsContract
 * authority, so the app's contact picker and address completion read the PEOPLE table. Server
 * state is created and checked directly over the JSON API through api and the helpers built on it,
 * independent of the app. The UI is driven through My Files row popups, ShareLinkActivity and
 * SharedFolderOptionsDialog, using texts and find, which walk view trees by visible text, and tap,
 * rowAction and options, which chain them.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltatia.verosync.model.SharedFolderOptionsDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing: send a link, share a folder, shared-folder options, invite, unshare, remove a member. */
public class ShareTest extends AppTest {
	/**
	 * A third account exists only in this class, created by threeAccountsAndContacts; it receives
	 * links and invitations.
	 */
	static final String CAROL = "carol@example.com";

	/** The phone's contacts as ContactsContract serves them (test data): Bob with one address, Carol with two, Bo with none valid. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each person is an id, a display name, then zero or more addresses; Bo's only entry has
		 * no "@", and the tests expect just two phone-book contacts.
		 */
		static final String[][] PEOPLE = { { "1", "Bob Builder", BOB }, { "2", "Carol Two", "carol@home.example", CAROL }, { "3", "Bo Nomail", "bo.example.com" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI path picks the columns: paths under /contacts get _id and display_name, and
			// every other path gets data1 to data3.
			MatrixCursor c = new MatrixCursor(uri.getPath().startsWith("/contacts") ? new String[] { "_id", "display_name" } : new String[] { "data1", "data2", "data3" });
			for (String[] p : PEOPLE) {
				if (uri.getPath().startsWith("/contacts")) {
					// The bare /contacts path lists everyone, while /contacts/2, for example,
					// yields only Carol's row through its last segment.
					if (uri.getPath().equals("/contacts") || uri.getLastPathSegment().equals(p[0])) c.addRow(new Object[] { p[0], p[1] });
				} else if (uri.getPath().equals("/data/emails")) {
					// Email queries return one row per address of the contact whose id is args[0],
					// with data2 as 1 or 2, so Carol's addresses are typed Home and Work as in the
					// choice dialog.
					for (int i = 2; p[0].equals(args[0]) && i < p.length; i++) c.addRow(new Object[] { p[i], i - 1, null });
				} else if (p[0].equals(args[0]) && args[1].equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					// A structured-name query matching the id splits the display name at its first
					// space: "Carol Two" gives given name Carol and family name Two.
					c.addRow(new Object[] { p[1], p[1].split(" ")[0], p[1].split(" ")[1] });
				}
			}
			return c;
		}

		/**
		 * The provider is read-only: inserts return null and deletes and updates report zero rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void threeAccountsAndContacts() throws Exception {
		server.stop();
		// Port 0 lets the server take any free port, and replacing the shared server field makes
		// every later server.getPort call refer to this instance.
		server = syncserver.SyncServer.start(0, ALICE + ":" + PASSWORD, BOB + ":" + PASSWORD, CAROL + ":" + PASSWORD);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** One call of the server's protocol as an account, with the request's keys and values. */
	JSONObject api(String user, String api, Object... keyValues) throws Exception {
		JSONObject request = new JSONObject().put("@api", api);
		// Arguments alternate key and value: api(ALICE, "add_folder", "parentFolderId", 0, "name",
		// "Docs") sends {"@api":"add_folder","parentFolderId":0,"name":"Docs"}; an odd count runs
		// past the array's end.
		for (int i = 0; i < keyValues.length; i += 2) request.put((String) keyValues[i], keyValues[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/sync/rest/api").openConnection();
		// Enabling output makes HttpURLConnection send the body as a POST, and every account uses
		// the same PASSWORD in the auth headers.
		c.setDoOutput(true);
		c.setRequestProperty("AuthUsername", user);
		c.setRequestProperty("AuthType", "STD");
		c.setRequestProperty("AuthPassword", PASSWORD);
		c.getOutputStream().write(request.toString().getBytes("UTF-8"));
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		// Any server error fails the test at once, with the whole reply as the message.
		assertEquals(reply.toString(), 0, reply.getJSONArray("errors").length());
		return reply;
	}

	JSONArray notes(String user) throws Exception {
		return api(user, "get_notifications").getJSONArray("notifications");
	}

	/** The data of an account's notification: what a link or an invitation carries. */
	JSONObject data(String user, int index) throws Exception {
		// The data field is itself JSON text, so it is parsed a second time.
		return new JSONObject(notes(user).getJSONObject(index).getString("data"));
	}

	int addFolder(String user, int parent, String name) throws Exception {
		// Parent 0 is the account's My Files root, the same id root lists; the new folder's id is
		// returned.
		return api(user, "add_folder", "parentFolderId", parent, "name", name).getJSONObject("folder").getInt("id");
	}

	/** A folder of ALICE's shared with BOB, who accepted the invitation. */
	int sharedFolder(int parent, String name) throws Exception {
		int id = addFolder(ALICE, parent, name);
		api(ALICE, "save_shared_folder", "folderId", id, "emails", BOB, "editor", true, "manager", false);
		JSONArray notes = notes(BOB);
		// The newest notification is the invitation just saved; accepting needs both its
		// notification id and the shareId from its data.
		api(BOB, "accept_shared_folder", "notificationId", notes.getJSONObject(notes.length() - 1).getInt("id"), "shareId", data(BOB, notes.length() - 1).getInt("shareId"));
		return id;
	}

	/** The members of a shared folder and their state, as the server holds them. */
	List<String> members(int folder) throws Exception {
		List<String> list = new ArrayList<>();
		JSONArray all = api(ALICE, "get_shared_folder", "folderId", folder).getJSONArray("collaborators");
		for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i).getJSONObject("collaborator").getJSONObject("user").getString("email") + " " + all.getJSONObject(i).getString("state"));
		return list;
	}

	/** The folders in an account's My Files, as the server lists them. */
	List<String> root(String user) throws Exception {
		List<String> names = new ArrayList<>();
		JSONArray folders = api(user, "get_folder_changeset", "folderId", 0).getJSONArray("folderChangeset");
		// Shared folders carry a " (shared)" suffix, for example "Team (shared)".
		for (int i = 0; i < folders.length(); i++) names.add(folders.getJSONObject(i).getString("name") + (folders.getJSONObject(i).getBoolean("shared") ? " (shared)" : ""));
		return names;
	}

	/** The texts shown under a view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Texts are collected depth-first in child order, and empty TextViews are skipped, so
		// lists compare by visible text only.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The view showing a text, under a view (for a list, its row). */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			// Directly under a ListView, the matching child row is returned instead of the
			// TextView, so callers can reach other views of that row; deeper down the search
			// recurses into the child again.
			if (find(((ViewGroup) view).getChildAt(i), text) != null) return view instanceof ListView ? ((ViewGroup) view).getChildAt(i) : find(((ViewGroup) view).getChildAt(i), text);
		}
		return null;
	}

	/** Taps a list's row, e.g. a choice of a dialog or a folder in My Files. */
	static void tap(ListView list, String text) {
		// Idling first lets pending adapter updates reach the list before the row is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View row = find(list, text);
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
	}

	MainActivity start(String user) {
		MainActivity main = launchAs(user);
		idle();
		return main;
	}

	static ListView myFiles(MainActivity main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.current_folder_list_view)).getRefreshableView();
		// Waiting for at least two children keeps callers from searching a list that has not been
		// filled yet.
		waitFor(() -> list.getChildCount() > 1);
		return list;
	}

	/** Opens the row popup of an entry in My Files and taps one of its actions. */
	static void rowAction(MainActivity main, String name, String action) {
		find(myFiles(main), name).findViewById(R.id.folder_view_list_entry_menu_icon).performClick();
		// The row's menu icon opens a popup window, and the action is found by its text in the
		// newest popup.
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), action).performClick();
	}

	static int icon(MainActivity main, String name) {
		// Gives the resource the icon was created from, so tests can tell ic_folder from
		// ic_shared_folder.
		return shadowOf(((ImageView) find(myFiles(main), name).findViewById(R.id.folder_view_list_entry_icon)).getDrawable()).getCreatedFromResId();
	}

	static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.folder_name_view)).getText().toString();
	}

	/** The contact picker hands back a contact; with several addresses the dialog asking which one opens. */
	static void pick(ShareLinkActivity share, String contactId) {
		share.addContactsButton.performClick();
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's result is a contact URI ending in the id, which the Contacts provider then
		// resolves; idling lets the activity handle the result and open any address choice.
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the shared-folder options of a folder from its row popup and waits for the members. */
	Dialog options(MainActivity main, String folder) {
		rowAction(main, folder, "Share");
		// For a folder, Share first offers a choice, and "Shared folder members" opens the options
		// dialog.
		choose("Shared folder members");
		assertTrue(ShadowDialog.getLatestDialog() instanceof SharedFolderOptionsDialog);
		return ShadowDialog.getLatestDialog();
	}

	/** Touches the remove icon on a member's row of the options dialog. */
	static Dialog removeMember(Dialog options, String name) {
		find(options.findViewById(R.id.lv_shared_folder_options_list), name).findViewById(R.id.shared_folder_options_entry_icon_unsubscribe)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sendLinkToFileWithContacts() throws Exception {
		put(client(ALICE), 0, "a.txt", "hello");
		MainActivity main = start(ALICE);
		rowAction(main, "a.txt", "Share");
		ShareLinkActivity share = AppTest.<ShareLinkActivity>next(main).get();
		assertEquals("Send a link to this file", share.getTitle().toString());
		// For a file the upload box is hidden, while the folder tests below can tick it.
		assertEquals(View.INVISIBLE, share.uploadCheckBox.getVisibility());

		// A typed name completes from the phone's contacts that have an address; the pick becomes a token.
		waitFor(() -> app.getPhoneBookContacts().size() == 2 && share.adapter.getPosition(app.getPhoneBookContacts().get(0)) == 0);
		share.emailField.setText("bo");
		waitFor(() -> share.adapter.getCount() == 1);
		share.emailField.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing the suggestion turns it into a token named by the display name and clears the
		// field for the next address.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0));
		assertEquals(Arrays.asList("Bob Builder"), texts(share.tokensLayout));
		assertEquals("", share.emailField.getText().toString());

		// A picked contact with two addresses asks which one.
		pick(share, "2");
		ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Labels come from the provider's data2 types: 1 reads as Home Email and 2 as Work Email.
		assertEquals(Arrays.asList("Home Email: carol@home.example", "Work Email: " + CAROL), texts(choice));
		tap(choice, "Work Email: " + CAROL);
		confirm();
		assertEquals(Arrays.asList("Bob Builder", "Carol Two"), texts(share.tokensLayout));

		share.messageField.setText("Have a look");
		share.authCheckBox.setChecked(false);
		// With the sign-in box unticked, each recipient's link records requireSignIn as false.
		menu(share, R.id.menu_option_send);
		waitFor(() -> share.isFinishing());
		assertEquals("Sent link to file a.txt", ShadowToast.getTextOfLatestToast());
		for (String user : new String[] { BOB, CAROL }) {
			assertEquals(1, notes(user).length());
			assertEquals("a.txt Have a look false", data(user, 0).getString("name") + " " + data(user, 0).getString("message") + " " + data(user, 0).getBoolean("requireSignIn"));
		}
	}

	@Test
	public void tokensAndDraft() throws Exception {
		addFolder(ALICE, 0, "Docs");
		MainActivity main = start(ALICE);
		rowAction(main, "Docs", "Share");
		choose("Send a link");
		ActivityController<ShareLinkActivity> screen = next(main);
		ShareLinkActivity share = screen.get();
		pick(share, "1");
		pick(share, "2");
		confirm();
		assertEquals(Arrays.asList("Bob Builder", "Carol Two"), texts(share.tokensLayout));

		// A tap on a token shows its address and offers to remove it.
		find(share.tokensLayout, "Carol Two").performClick();
		Dialog token = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Carol Two", "carol@home.example", "Remove"), texts(token.getWindow().getDecorView()));
		token.findViewById(R.id.btnRecipTokenDelete).performClick();
		assertEquals(Arrays.asList("Bob Builder"), texts(share.tokensLayout));
		pick(share, "2");
		confirm();

		// Backspace on the empty field (a key event or a keyboard's deletion) first highlights the last token, then removes it.
		share.emailField.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals(R.drawable.rounded_textview_selected, shadowOf(find(share.tokensLayout, "Carol Two").getBackground()).getCreatedFromResId());
		share.emailField.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		assertEquals(Arrays.asList("Bob Builder"), texts(share.tokensLayout));

		// The draft survives the screen being recreated.
		share.emailField.setText("carol@");
		share.messageField.setText("Draft");
		share.authCheckBox.setChecked(false);
		share.uploadCheckBox.setChecked(true);
		// Recreating the screen keeps the typed text, the message, both boxes and the tokens.
		ShareLinkActivity again = screen.recreate().get();
		assertEquals("carol@ Draft false true", again.emailField.getText() + " " + again.messageField.getText() + " "
				+ again.authCheckBox.isChecked() + " " + again.uploadCheckBox.isChecked());
		assertEquals(Arrays.asList("Bob Builder"), texts(again.tokensLayout));

		// Up drops the draft: the next share screen starts empty.
		menu(again, android.R.id.home);
		assertTrue(again.isFinishing());
		rowAction(main, "Docs", "Share");
		choose("Send a link");
		ShareLinkActivity fresh = AppTest.<ShareLinkActivity>next(main).get();
		// The field and message are empty, so the string begins with a space; the defaults are
		// sign-in ticked and upload unticked.
		assertEquals(" true false", fresh.emailField.getText() + "" + fresh.messageField.getText() + " " + fresh.authCheckBox.isChecked() + " " + fresh.uploadCheckBox.isChecked());
		assertEquals(Arrays.asList(), texts(fresh.tokensLayout));
	}

	@Test
	public void invalidAddressIsRefusedBeforeSending() throws Exception {
		addFolder(ALICE, 0, "Docs");
		MainActivity main = start(ALICE);
		// This time through the context menu of a long-pressed row.
		ListView list = myFiles(main);
		View row = find(list, "Docs");
		// The long-press listener and the context item reach the same "Send a link" choice as the
		// row popup.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		app.getCurrentFragment().onContextItemSelected(new RoboMenuItem(R.id.file_share));
		choose("Send a link");
		ShareLinkActivity share = AppTest.<ShareLinkActivity>next(main).get();
		assertEquals("Send a link to this folder", share.getTitle().toString());
		share.uploadCheckBox.setChecked(true);
		// A dotless address, a list with a broken second address and a missing local part are each
		// refused; BOB alone passes, but then the empty message is refused.
		for (String address : new String[] { "bob.example.com", BOB + ",carol@", "@example.com", BOB }) {
			share.emailField.setText(address);
			share.messageField.setText(address.equals(BOB) ? "" : "See the folder");
			menu(share, R.id.menu_option_send);
			assertEquals(address.equals(BOB) ? "Message field cannot be empty" : "Invalid email address detected", ShadowToast.getTextOfLatestToast());
		}
		// None of the refusals closes the screen, starts a task or reaches the server.
		assertTrue(!share.isFinishing() && !app.isTaskRunning());
		assertEquals(0, notes(BOB).length());

		share.messageField.setText("See the folder");
		menu(share, R.id.menu_option_send);
		waitFor(() -> share.isFinishing());
		assertEquals("Sent link to folder Docs", ShadowToast.getTextOfLatestToast());
		// A folder link records type FOLDER, sign-in required by default, and the upload
		// permission that was ticked.
		assertEquals("FOLDER true true", data(BOB, 0).getString("type") + " " + data(BOB, 0).getBoolean("requireSignIn") + " " + data(BOB, 0).getBoolean("uploadAllowed"));
	}

	@Test
	public void shareFolderWithAnotherAccount() throws Exception {
		addFolder(ALICE, 0, "Team");
		// The controller lets the test pause MainActivity while the share screen covers it and
		// resume it afterwards, as a real switch would.
		ActivityController<MainActivity> screen = launch(ALICE);
		MainActivity main = screen.get();
		idle();
		assertEquals(R.drawable.ic_folder, icon(main, "Team"));
		// An address with no account on the server fails the share; the screen closes with the error.
		for (String address : new String[] { "nobody@example.com", BOB }) {
			rowAction(main, "Team", "Share");
			choose("Share this folder");
			ShareLinkActivity share = AppTest.<ShareLinkActivity>next(main).get();
			screen.pause();
			assertEquals("Share \"Team\" with others", share.getTitle().toString());
			share.emailField.setText(address);
			menu(share, R.id.menu_option_send);
			waitFor(() -> share.isFinishing());
			// An unknown address fails the share with an error toast, while BOB succeeds; the
			// folder icon and the server listing then show it as shared.
			assertEquals(address.equals(BOB) ? "Shared folder Team" : "Error, failed to share folder Team", ShadowToast.getTextOfLatestToast());
			screen.resume();
			idle();
		}
		assertEquals(R.drawable.ic_shared_folder, icon(main, "Team"));
		assertEquals(Arrays.asList("Team (shared)"), root(ALICE));
		// BOB's notification is a FileFolderShare that requires action, that is, an invitation.
		assertEquals("FileFolderShare true", notes(BOB).getJSONObject(0).getString("type") + " " + data(BOB, 0).getBoolean("actionRequired"));
	}

	@Test
	public void sharedFolderOptionsInviteAndRemoveMember() throws Exception {
		int team = sharedFolder(0, "Team");
		MainActivity main = start(ALICE);
		Dialog options = options(main, "Team");
		// Rows read as name then status, so the owner comes first as "alice" with "Owner,
		// Subscribed".
		assertEquals(Arrays.asList("alice", "Owner, Subscribed", "bob", "Subscribed"), texts(options.findViewById(R.id.lv_shared_folder_options_list)));

		options.findViewById(R.id.btn_shared_folder_invite_more).performClick();
		ShareLinkActivity share = AppTest.<ShareLinkActivity>next(main).get();
		assertEquals("Invite more people to \"Team\"", share.getTitle().toString());
		share.emailField.setText(CAROL);
		menu(share, R.id.menu_option_send);
		waitFor(() -> share.isFinishing());
		// Carol stays Pending on the server until she accepts, while both earlier members are
		// Accepted.
		assertEquals(Arrays.asList(ALICE + " Accepted", BOB + " Accepted", CAROL + " Pending"), members(team));
		assertEquals("FileFolderShare", notes(CAROL).getJSONObject(0).getString("type"));

		options = options(main, "Team");
		// Items 4 and 5 are the third member's name and status.
		assertEquals(Arrays.asList("carol", "Pending"), texts(options.findViewById(R.id.lv_shared_folder_options_list)).subList(4, 6));
		Dialog confirm = removeMember(options, "carol");
		// For Carol, a pending member, the box offering to keep a copy is hidden.
		assertEquals(View.INVISIBLE, confirm.findViewById(R.id.cb_retain_copy).getVisibility());
		confirm.findViewById(R.id.btn_unshare_ok).performClick();
		// The wait ends when the removal task is done and the options dialog is the latest dialog
		// again, reloaded with Carol gone.
		waitFor(() -> !app.isTaskRunning() && ShadowDialog.getLatestDialog() instanceof SharedFolderOptionsDialog);
		assertEquals("Removed user " + CAROL + " from folder Team", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("alice", "Owner, Subscribed", "bob", "Subscribed"), texts(ShadowDialog.getLatestDialog().findViewById(R.id.lv_shared_folder_options_list)));
		assertEquals(Arrays.asList(ALICE + " Accepted", BOB + " Accepted"), members(team));
	}

	@Test
	public void unshareFolderWithAndWithoutCopy() throws Exception {
		sharedFolder(0, "Keep");
		// Keep sits in My Files and Drop inside Projects, so the loop opens Projects before
		// handling Drop.
		sharedFolder(addFolder(ALICE, 0, "Projects"), "Drop");
		MainActivity main = start(ALICE);
		for (String folder : new String[] { "Keep", "Drop" }) {
			if (folder.equals("Drop")) tap(myFiles(main), "Projects");
			options(main, folder).findViewById(R.id.btn_shared_folder_unshare).performClick();
			Dialog confirm = ShadowDialog.getLatestDialog();
			((CheckBox) confirm.findViewById(R.id.cb_retain_copy)).setChecked(folder.equals("Keep"));
			confirm.findViewById(R.id.btn_unshare_ok).performClick();
			idle();
			assertEquals("Unshared folder " + folder, ShadowToast.getTextOfLatestToast());
			// After unsharing, each folder shows the plain folder icon, and neither remains shared
			// in ALICE's root.
			assertEquals(R.drawable.ic_folder, icon(main, folder));
		}
		// The list reloaded in place: still in Projects, one level below My Files.
		assertEquals("Projects", title(main));
		// The list reloaded in place, so returning to My Files takes the "Up to My Files" row.
		tap(myFiles(main), "Up to My Files");
		assertEquals("My Files", title(main));
		assertEquals(Arrays.asList("Keep", "Projects"), root(ALICE));
		assertEquals(Arrays.asList("Keep"), root(BOB));
	}

	@Test
	public void memberRemovesOneself() throws Exception {
		int team = sharedFolder(0, "Team");
		addFolder(BOB, 0, "Mine");
		MainActivity main = start(BOB);
		// Going into Mine and back up leaves My Files as the current folder before the removal,
		// which the title check at the end confirms.
		tap(myFiles(main), "Mine");
		tap(myFiles(main), "Up to My Files");
		Dialog options = options(main, "Team");
		// A member who is not the owner gets no unshare button and can only remove themselves.
		assertEquals(View.INVISIBLE, options.findViewById(R.id.btn_shared_folder_unshare).getVisibility());
		Dialog confirm = removeMember(options, "bob");
		((CheckBox) confirm.findViewById(R.id.cb_retain_copy)).setChecked(true);
		confirm.findViewById(R.id.btn_unshare_ok).performClick();
		idle();
		assertEquals("Removed user " + BOB + " from folder Team", ShadowToast.getTextOfLatestToast());
		assertTrue(!options.isShowing());
		assertEquals(Arrays.asList(ALICE + " Accepted"), members(team));
		// BOB's My Files now shows his own copy of the folder.
		assertEquals(Arrays.asList("Mine", "Team"), root(BOB));
		assertEquals("My Files", title(main));
		assertEquals(R.drawable.ic_folder, icon(main, "Team"));
	}
}
