// Stands in for com.a.a.a.b (outside code no registry serves): the navigation drawer toggle for
// ActionBarSherlock's action bar, support-v4's ActionBarDrawerToggle with one more member. Written
// from its caller, MainActivity: onOptionsItemSelected takes ActionBarSherlock's MenuItem, opens or
// closes the drawer for the home item and says whether it took the item. syncState,
// onConfigurationChanged and the drawer callbacks are those of the support class.
package com.a.a.a;

import android.app.Activity;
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

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home || !isDrawerIndicatorEnabled())
			return false;
		if (drawerLayout.isDrawerVisible(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			drawerLayout.openDrawer(GravityCompat.START);
		return true;
	}
}
