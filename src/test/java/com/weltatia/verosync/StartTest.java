package com.weltatia.verosync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void launcherStartsAndConfiguredAccountOpensMainActivity() {
		SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertNotNull(setUp.findViewById(R.id.sign_in_button));
		assertTrue(setUp.getApplication() instanceof BisApplication);

		MainActivity main = launchAs(ALICE);
		waitFor(() -> !app.isTaskRunning());
		assertTrue(main.findViewById(R.id.frag_content) != null);
	}
}
