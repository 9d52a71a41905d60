/*
 * File row in the browser list, adding starred, revision, MIME type and byte size to BrowserEntry,
 * plus readable size text and a shallow copy.
 */
package com.weltatia.verosync.model;

public class FileEntry extends BrowserEntry implements Cloneable {

    boolean starred;
    int revision;
    String mimeType;
    /**
     * -1 marks an unknown size, which getSizeText renders as an empty string.
     */
    long size = -1;

    public FileEntry() {
        super(EntryType.TYPE_FILE);
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    /**
     * Shows whole units rounded down, with no space before KB, MB or GB: 500 gives "500 bytes",
     * 1536 gives "1KB" and 5,000,000 gives "4MB".
     */
    public String getSizeText() {
        if (size < 0)
            return "";
        long show = size;
        String unit = " bytes";
        if (size < 1024) {
            unit = " bytes";
        }
        else if (size < 1024 * 1024) {
            unit = "KB";
            show = size / 1024;
        }
        else if (size < 1024 * 1024 * 1024) {
            unit = "MB";
            show = size / (1024 * 1024);
        }
        else {
            unit = "GB";
            show = size / (1024 * 1024 * 1024);
        }
        return show + unit;
    }

    public boolean isStarred() {
        return starred;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public FileEntry clone() {
        try {
            return (FileEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
