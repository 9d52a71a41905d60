/*
 * Checks that the SetUpActivity from launcher() has a sign-in button and runs under
 * BisApplication, then that launchAs(ALICE) gives a MainActivity holding frag_content after
 * idle().
 */
package com.weltatia.verosync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherStartsAndConfiguredAccountOpensMainActivity() {
		SetUpActivity setUp = launcher();
		assertNotNull(setUp.findViewById(R.id.sign_in_button));
		assertTrue(setUp.getApplication() instanceof BisApplication);

		MainActivity main = launchAs(ALICE);
		idle();
		assertTrue(main.findViewById(R.id.frag_content) != null);
	}
}
