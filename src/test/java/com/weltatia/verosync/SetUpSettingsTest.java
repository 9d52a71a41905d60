/*
 * Robolectric tests of first-run setup, the settings screen and crash reporting. SetUpActivity is
 * started through the launcher: it shows the EULA, then the sign-in form, whose sign-in stores the
 * account in the default SharedPreferences and opens MainActivity on later starts. Helpers fill
 * the form, read field errors, and press dialog buttons, idling the main looper so the work each
 * button posts runs before the checks. The settings tests open SettingsFragment by index 2 and
 * check account details, licences, unlinking and sending logs. The crash test swaps the
 * process-wide default uncaught exception handler and restores it in finally, since it is shared
 * by every test.
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltatia.verosync.model.AesCrypto;
import com.weltatia.verosync.model.StackTraceReporter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetUpSettingsTest extends AppTest {
	/**
	 * Returns null when no alert dialog has been shown since the last ShadowAlertDialog.reset,
	 * which the EULA test relies on.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The handler's effects, such as finishing the activity or starting the next one, are
		// posted to the main looper, so idling here makes them visible to the following asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Fills in the sign-in form and presses Sign in. */
	private void signIn(SetUpActivity setUp, String server, String user, String password) {
		((EditText) setUp.findViewById(R.id.vsync_server)).setText(server);
		((EditText) setUp.findViewById(R.id.userName)).setText(user);
		((EditText) setUp.findViewById(R.id.password)).setText(password);
		((CheckBox) setUp.findViewById(R.id.useSecure)).setChecked(false);
		// useSecure is unchecked beforehand so the sign-in goes to the local test server without
		// SSL; the settings test later shows "no" for SSL.
		setUp.findViewById(R.id.sign_in_button).performClick();
	}

	private static CharSequence error(SetUpActivity setUp, int field) {
		// A non-null error marks the field the activity blamed for the failed sign-in.
		return ((EditText) setUp.findViewById(field)).getError();
	}

	private SharedPreferences prefs() {
		// Setup and unlink both write to the default preferences, so the tests read the stored
		// values from here.
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void firstRunShowsEulaUntilAccepted() throws Exception {
		SetUpActivity refused = launcher();
		assertEquals(app.getString(R.string.eula_title), shadowOf(dialog()).getTitle().toString());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Verosync Client End User License Agreement\n"));
		// Declining finishes the activity and stores nothing, so the EULA key keeps the default 0.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(refused.isFinishing());
		assertEquals(0, prefs().getInt("weltatia_mobile_eula", 0));

		SetUpActivity accepted = launcher();
		assertTrue(dialog().isShowing());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(accepted.isFinishing());
		// Accepting stores the app's versionCode under "weltatia_mobile_eula", and with that value
		// stored a later start skips the EULA.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
				prefs().getInt("weltatia_mobile_eula", 0));
		assertEquals(View.VISIBLE, accepted.findViewById(R.id.login_form).getVisibility());
		// Accepted once: the next start shows no EULA.
		ShadowAlertDialog.reset();
		// Because the dialog record was reset first, a null latest dialog proves that this start
		// showed no dialog at all.
		launcher();
		assertNull(dialog());
	}

	@Test
	public void signInStoresAccountAndOpensMainActivity() {
		SetUpActivity setUp = launcher();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The server and password carry surrounding spaces and the user name is mixed case; the
		// stored values below show the server and password trimmed and the user stored as ALICE.
		signIn(setUp, " localhost:" + server.getPort() + " ", "Alice@Example.com", PASSWORD + " ");
		// Sign-in runs off the main thread, so the test waits for the success dialog to appear.
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("You have successfully configured"));
		assertEquals(ALICE, prefs().getString("pref_acount_info_user", null));
		assertEquals("localhost:" + server.getPort(), prefs().getString("pref_server_name", null));
		String stored = prefs().getString("pref_acount_info_pw", null);
		// The stored password is not the plain text; decrypting it with AesCrypto gives back the
		// trimmed password.
		assertFalse(stored.contains(PASSWORD));
		assertEquals(PASSWORD, AesCrypto.decrypt(stored));
		// Confirming the success dialog closes setup and starts MainActivity.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(setUp.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());

		// The next start goes straight to MainActivity, signed in with the stored password.
		SetUpActivity again = launcher();
		// Once the account is configured, SetUpActivity finishes at once and forwards to
		// MainActivity.
		assertTrue(again.isFinishing());
		MainActivity main = AppTest.<MainActivity>next(again).get();
		assertTrue(app.isConfigured());
		assertEquals(ALICE, app.getUsername());
		idle();
		assertFalse(main.isFinishing());
		// A missing toast after idling shows that the stored encrypted password signed in, because
		// a failed login would show a toast.
		assertNull("My Files loads without a login failure", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInErrors() throws Exception {
		ActivityController<SetUpActivity> screen = Robolectric.buildActivity(SetUpActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Turned while a good sign-in runs: nothing is shown or stored for the screen that is gone.
		signIn(screen.get(), "localhost:" + server.getPort(), ALICE, PASSWORD);
		// Recreating the activity while the first sign-in runs checks that its late result touches
		// neither preferences nor the new screen: boolRanSetupWizard stays false and no activity
		// is started by the end.
		SetUpActivity setUp = screen.recreate().get();
		String required = app.getString(R.string.error_field_required);

		// An empty password: the field says so and no sign-in starts.
		signIn(setUp, "localhost:" + server.getPort(), ALICE, "  ");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(required, error(setUp, R.id.password).toString());
		assertNull(error(setUp, R.id.userName));
		assertEquals(View.GONE, setUp.findViewById(R.id.login_status).getVisibility());

		// Wrong credentials put the error on the user name field rather than the password field,
		// and no success dialog opens.
		signIn(setUp, "localhost:" + server.getPort(), ALICE, "wrong");
		waitFor(() -> error(setUp, R.id.userName) != null);
		assertEquals(app.getString(R.string.error_invalid_user_name_or_pw), error(setUp, R.id.userName).toString());
		assertNull(error(setUp, R.id.password));
		assertFalse(dialog().isShowing());

		int closed;
		// Port 0 picks a free port, and try-with-resources closes the socket, so the port has no
		// listener and connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		signIn(setUp, "localhost:" + closed, ALICE, PASSWORD);
		waitFor(() -> error(setUp, R.id.vsync_server) != null);
		// A server that cannot be reached puts the error on the server field.
		assertEquals(app.getString(R.string.error_incorrect_server_name), error(setUp, R.id.vsync_server).toString());

		assertFalse(prefs().getBoolean("boolRanSetupWizard", false));
		assertNull(shadowOf(setUp).getNextStartedActivity());
	}

	private SettingsFragment openSettings(MainActivity main) {
		// Index 2 of selectFragment is the settings screen; idling lets the fragment transaction
		// commit before the fragment is looked up.
		main.selectFragment(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
		assertTrue(settings.isVisible());
		return settings;
	}

	private static String text(SettingsFragment settings, int id) {
		return ((TextView) settings.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void settingsShowAccountLicencesAndUnlink() {
		MainActivity main = launchAs(ALICE);
		idle();
		SettingsFragment settings = openSettings(main);
		assertEquals("localhost:" + server.getPort(), text(settings, R.id.settings_server));
		assertEquals(ALICE, text(settings, R.id.settings_username));
		assertEquals("no", text(settings, R.id.tvSettingsUseSsl));
		assertEquals("1.1.1003.00", text(settings, R.id.settings_app_version));
		assertEquals("cache is empty", text(settings, R.id.tvSettingsManageFilesDesc));

		settings.getView().findViewById(R.id.llLicenses).performClick();
		// The licences dialog's custom view is a ScrollView whose first child is the TextView
		// holding the licence text.
		ScrollView licences = (ScrollView) shadowOf(dialog()).getView();
		assertTrue(((TextView) licences.getChildAt(0)).getText().toString().contains("ActionBarSherlock 4.4.0"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		settings.getView().findViewById(R.id.llUnlink).performClick();
		// The unlink dialog is titled with the user name; cancelling keeps the account, and
		// confirming clears it, empties the stored password and opens SetUpActivity with an empty
		// form.
		assertEquals(ALICE, shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.isConfigured());
		settings.getView().findViewById(R.id.llUnlink).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(app.isConfigured());
		assertEquals("", prefs().getString("pref_acount_info_pw", null));
		SetUpActivity setUp = AppTest.<SetUpActivity>next(main).get();
		assertFalse(setUp.isFinishing());
		assertEquals("", ((EditText) setUp.findViewById(R.id.userName)).getText().toString());
	}

	@Test
	public void crashIsSavedHandedOnAndSentWithTheLogs() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		// The recorder stands in as the handler that the app's reporter finds when it installs
		// itself at launch, so assertSame below proves that the reporter passes the crash on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		try {
			MainActivity main = launchAs(ALICE);
			idle();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof StackTraceReporter);
			RuntimeException crash = new IllegalStateException("crash in a worker");
			Thread worker = new Thread(() -> {
				throw crash;
			});
			worker.start();
			// The uncaught handler runs on the dying thread before it ends, so join returns only
			// after the trace is written and passed on.
			worker.join();
			assertSame(crash, handedOn.get());
			// Crash traces are files ending in ".stacktrace.txt" in the app's stack trace
			// directory; exactly one means one crash produced one file.
			File[] traces = new File(app.getStackTraceDir()).listFiles((dir, name) -> name.endsWith(".stacktrace.txt"));
			assertEquals(1, traces.length);
			String trace = new String(Files.readAllBytes(traces[0].toPath()));
			assertTrue(trace.startsWith("java.lang.IllegalStateException: crash in a worker"));

			// Send logs offers the log file and the trace to an app through a chooser.
			SettingsFragment settings = openSettings(main);
			settings.getView().findViewById(R.id.rlsupport).performClick();
			// The support row starts a chooser that wraps an ACTION_SEND_MULTIPLE intent whose
			// EXTRA_STREAM list carries the log file and the trace.
			Intent chooser = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
			ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertTrue(files.contains(Uri.fromFile(app.getFileLogger().getLogFile())));
			assertTrue(files.contains(Uri.fromFile(traces[0])));

			// No app to take them: the user is told.
			shadowOf(app).checkActivities(true);
			settings.getView().findViewById(R.id.rlsupport).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("Error reading logs", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restoring the saved handler keeps the recorder from catching crashes in later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
