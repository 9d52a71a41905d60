/*
 * Navigate-up row, whose name FolderAdapter shows after "Up to ".
 */
package com.weltatia.verosync.model;

public class UpEntry extends BrowserEntry {

    UpEntry() {
        super(EntryType.TYPE_NAVIGATE_UP);
    }

    public UpEntry(String name) {
        this();
        this.name = name;
    }
}
