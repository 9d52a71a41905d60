package com.weltatia.verosync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.weltatia.verosync.model.AesCrypto;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	/** Starts the launcher for an account configured before, which goes on to MainActivity. */
	protected MainActivity launchAs(String user) {
		configure(user);
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		return AppTest.<MainActivity>next(setUp).get();
	}
}
