package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.verosync.model.AesCrypto;
import com.weltatia.verosync.model.FileEntry;
import com.weltatia.verosync.model.FolderEntry;
import com.weltatia.verosync.rest.RestClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import syncserver.SyncServer;

/** Test helper: a stand-in server per test with two accounts, the app, and waits for its background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String ALICE = "alice@example.com", BOB = "bob@example.com", PASSWORD = "secret";
	protected SyncServer server;
	protected BisApplication app;

	@Before
	public void startServer() throws Exception {
		server = SyncServer.start(0, ALICE + ":" + PASSWORD, BOB + ":" + PASSWORD);
		app = (BisApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper, then waits until no task of the app runs. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !((BisApplication) RuntimeEnvironment.getApplication()).isTaskRunning());
	}

	/** Stores an account and the accepted EULA as SetUpActivity and EulaManager do. */
	protected void configure(String user) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("boolRanSetupWizard", true)
				.putString("pref_acount_info_user", user)
				.putString("pref_acount_info_pw", AesCrypto.encrypt(PASSWORD))
				.putString("pref_server_name", "localhost:" + server.getPort())
				.putBoolean("pref_ssl_checkbox", false)
				.putInt("weltatia_mobile_eula", 1).commit();
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		Class<T> type;
		try {
			type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts SetUpActivity as the launcher does. */
	protected static SetUpActivity launcher() {
		return Robolectric.buildActivity(SetUpActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Starts the launcher for an account configured before; the controller of the MainActivity it goes on to. */
	protected ActivityController<MainActivity> launch(String user) {
		configure(user);
		return next(launcher());
	}

	/** Starts the launcher for an account configured before, which goes on to MainActivity. */
	protected MainActivity launchAs(String user) {
		return launch(user).get();
	}

	/** A second session of an account, through the app's own RestClient. */
	protected RestClient client(String user) {
		RestClient c = new RestClient(app);
		c.setServerUrl("http://localhost:" + server.getPort());
		c.setUsername(user);
		c.setPassword(PASSWORD);
		return c;
	}

	/** Uploads a file (or a new version) as the upload job does: start, chunk, finish, add_file. */
	protected static void put(RestClient c, int folderId, String name, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		String hash = BisApplication.toHex(MessageDigest.getInstance("SHA-1").digest(data));
		assertEquals(0, c.startChunkUpload(name, data.length, hash));
		String id = c.getUploadFileId();
		if (!c.isUploadComplete()) {
			assertEquals(0, c.uploadChunkData(id, 0, data.length, data, null));
			assertEquals(0, c.finishChunkUpload(id));
		}
		assertEquals(0, c.addFile(folderId, name, hash, "text/plain"));
	}

	/** The id of the folder or file with that name in a folder on the server. */
	protected static int id(RestClient c, int parent, String name) {
		assertEquals(0, c.getFolderChangeSet(parent, ""));
		for (FolderEntry f : c.getFolderChanges()) if (f.getName().equals(name)) return f.getId();
		for (FileEntry f : c.getFileChanges()) if (f.getName().equals(name)) return f.getId();
		throw new AssertionError(name);
	}

	/** The account makes a folder in its My Files and invites ALICE to it; returns the folder id. */
	protected static int share(RestClient from, String name) {
		assertEquals(0, from.addFolder(0, name));
		int id = id(from, 0, name);
		assertEquals(0, from.sendFolderInvite(id, ALICE, "for you"));
		return id;
	}

	/** Measures and lays out a list as a 480x4000 screen would, so that its rows exist. */
	protected static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** The names a file list's rows show, once laid out. */
	protected static List<String> listed(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < laidOut(list).getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.folder_view_list_entry_text1);
			if (t != null) names.add(t.getText().toString());
		}
		return names;
	}

	/** The items of the latest list dialog (context menu, "More", share choice). */
	protected static List<String> items() {
		List<String> titles = new ArrayList<>();
		ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) titles.add(a.getItem(i).toString());
		return titles;
	}

	/** Taps the item of the latest list dialog with that title. */
	protected static void choose(String title) {
		int i = items().indexOf(title);
		assertTrue(title + " not in " + items(), i >= 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		idle();
	}

	/** Presses the positive button of the latest dialog. */
	protected static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Performs an options item through the panel calls the platform makes (Up as the home button). */
	protected static void menu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id);
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Takes every network of the device down. */
	protected void offline() {
		for (NetworkInfo n : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
	}
}
