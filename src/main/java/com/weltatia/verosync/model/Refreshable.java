/*
 * Something that can be told to refresh itself through refresh().
 */
package com.weltatia.verosync.model;

public interface Refreshable {
		public void refresh();
}
