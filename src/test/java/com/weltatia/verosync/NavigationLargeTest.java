package com.weltatia.verosync;

import org.robolectric.annotation.Config;

/** NavigationTest's jobs on a large screen, where the main screen has tabs. */
@Config(qualifiers = "large")
public class NavigationLargeTest extends NavigationTest {
}
