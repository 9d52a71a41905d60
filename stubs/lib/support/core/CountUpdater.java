// Stands in for lib.support.core.CountUpdater (outside code no registry serves): the launcher's
// unread badge, a device function. Written from its caller,
// BisApplication.setUnreadNotificationCount: this plain stand-in only keeps the last count.
package lib.support.core;

import android.content.Context;

public class CountUpdater {
	private static CountUpdater instance;
	private int count;

	public static synchronized CountUpdater getInstance(Context context) {
		if (instance == null)
			instance = new CountUpdater();
		return instance;
	}

	public void update(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
