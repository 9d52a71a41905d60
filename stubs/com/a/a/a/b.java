// Stands in for com.a.a.a.b (outside code no registry serves): the navigation drawer toggle for
// ActionBarSherlock's action bar, handing on to support-v4's ActionBarDrawerToggle. Written from
// its caller, MainActivity: a() syncs the indicator with the drawer, a(Configuration) passes a
// configuration change on, a(MenuItem) opens or closes the drawer for the home item and says
// whether it took the item. The drawer callbacks are those of the support class.
package com.a.a.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.MenuItem;

public class b extends ActionBarDrawerToggle {
	private final DrawerLayout drawerLayout;

	public b(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.drawerLayout = drawerLayout;
	}

	public void a() {
		syncState();
	}

	public void a(Configuration config) {
		onConfigurationChanged(config);
	}

	public boolean a(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home || !isDrawerIndicatorEnabled())
			return false;
		if (drawerLayout.isDrawerVisible(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			drawerLayout.openDrawer(GravityCompat.START);
		return true;
	}
}
