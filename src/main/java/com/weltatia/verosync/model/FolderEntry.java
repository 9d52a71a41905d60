/*
 * Folder row in the browser list. The constructors that take a name go through setName, so the
 * sort key matches the name, and shared selects the shared-folder icon in the list.
 */
package com.weltatia.verosync.model;

public class FolderEntry extends BrowserEntry {

    boolean shared = false;

    private FolderEntry() {
        super(EntryType.TYPE_FOLDER);
    }

    public static FolderEntry of(String name, int id) {
        return new FolderEntry(name, id);
    }

    public static FolderEntry empty() {
        return new FolderEntry();
    }

    public FolderEntry(String name) {
        this();
        setName(name);
    }

    public FolderEntry(String name, int id) {
        this();
        setName(name);
        this.id = id;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }
}
