// Stands in for net.londatiga.android.ActionItem (an outside library no registry serves): one action
// of a QuickAction popup, with its id, title and icon. Written from its callers
// (BisApplication.createQuickAction).
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
