/*
 * Base model for one row of a file browser list: a file, a folder or the navigate-up row, told
 * apart by an EntryType. Entries sort through compareTo, which puts the up row first and folders
 * before files, then orders by a collation key built from the name with a US-locale Collator. The
 * key is built for an empty name in the constructor and rebuilt only by setName. timeAgo turns a
 * date into a short relative phrase, which file rows and notification rows both show.
 */
package com.weltatia.verosync.model;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;

public class BrowserEntry implements Comparable {

    EntryType type = null;
    int id;
    int idCopy;
    int parentId;
    String status;
    String serverPath;
    private String emptyName = "";
    String name = emptyName;
    Date created = null;
    Date modified = null;
    UserInfo creator;
    UserInfo modifier;
    /**
     * Cached key from the shared collator. It follows name only through setName, so a name
     * assigned directly to the field keeps the previous key.
     */
    private CollationKey collationKey;

    // a complex comparator based on the collation rules of the name field
    private static final Collator collator = Collator.getInstance(Locale.US);

    /**
     * The type is fixed here for the entry's lifetime, and the key starts from the empty name so
     * compareEntries works before any setName.
     */
    BrowserEntry(EntryType type) {
        this.collationKey = collator.getCollationKey(emptyName);
        this.type = type;
    }

    /**
     * Returns an empty suffix only for exactly 1. timeAgo never produces a count of 0.
     */
    static String pluralSuffix(long amt) {
        if (amt == 1)
            return "";
        return "s";
    }

    public static String timeAgo(Date epochDate) {
        if (epochDate == null) {
            return "";
        }
        Date currentDate = new Date();
        long elapsed = currentDate.getTime() - epochDate.getTime();
        if (elapsed < 0) {
            elapsed = 0; // a future date counts as now
        }
        elapsed /= 1000; // turn into seconds

        String timeAgoString;
        long count;
        long secondsPerMinute = 60L;
        long secondsPerHour = secondsPerMinute * 60;
        long secondsPerDay = 24 * secondsPerHour;
        long secondsPerWeek = 7 * secondsPerDay;
        long secondPerMonth = 30 * secondsPerDay;
        long secondsPerYear = 12 * secondPerMonth;

        // Zero elapsed seconds is reported as "1 second ago" rather than "0 seconds ago".
        if (elapsed == 0) {
            count = 1;
            timeAgoString = count + " second";
        }
        else if (elapsed < secondsPerMinute + 1) {
            count = elapsed;
            timeAgoString = count + " second";
        }
        else if (elapsed < secondsPerHour) {
            // Integer division truncates: 150 seconds gives 2 minutes and 3599 gives 59 minutes.
            count = elapsed / secondsPerMinute;
            timeAgoString = count + " minute";
        }
        else if (elapsed < secondsPerDay) {
            count = elapsed / secondsPerHour;
            timeAgoString = count + " hour";
        }
        else if (elapsed < secondsPerWeek) {
            count = elapsed / secondsPerDay;
            timeAgoString = count + " day";
        }
        else if (elapsed < secondPerMonth) {
            // Weeks cover 7 to 29 days, so counts run 1 to 4. A month is a fixed 30 days and a
            // year 360 days, so 400 days gives "1 year ago".
            count = elapsed / secondsPerWeek;
            timeAgoString = count + " week";
        }
        else if (elapsed < secondsPerYear) {
            count = elapsed / secondPerMonth;
            timeAgoString = count + " month";
        }
        else {
            count = elapsed / secondsPerYear;
            timeAgoString = count + " year";
        }
        return timeAgoString + pluralSuffix(count) + " ago";
    }

    // the up entry sorts first, then folders, then files;
    // within a group names are compared by their collation keys
    public int compareEntries(BrowserEntry entry2) {
        if (entry2.isUpEntry()) {
            return 1;
        }
        if (isUpEntry()) {
            return -1;
        }
        if (isFolder() && !entry2.isFolder()) {
            return -1;
        }
        if (!isFolder() && entry2.isFolder()) {
            return 1;
        }
        // Only entries of the same group reach this point. Collation order can differ from
        // String.compareTo, which compares raw character values.
        return collationKey.compareTo(entry2.collationKey);
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for any argument that is not a BrowserEntry.
        return compareEntries((BrowserEntry) another);
    }

    public boolean isFile() {
        return EntryType.TYPE_FILE == type;
    }

    public boolean isFolder() {
        return EntryType.TYPE_FOLDER == type;
    }

    public boolean isUpEntry() {
        return EntryType.TYPE_NAVIGATE_UP == type;
    }

    /**
     * A null name is replaced with the empty string and stored, so later reads see it too.
     */
    public String getName() {
        if (name == null)
            name = "";
        return name;
    }

    /**
     * "report.pdf" gives ".pdf" with the dot, and "archive.tar.gz" gives ".gz". A name shorter
     * than two characters or without a dot gives null.
     */
    String getExtension() {
        String extension = null;
        if (name != null && name.length() >= 2 && name.indexOf(".") != -1) {
            int pos = name.lastIndexOf(".");
            if (pos != -1) {
                extension = name.substring(pos);
            }
        }
        return extension;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Returns the empty string when modified is null, because timeAgo returns that for a null
     * date.
     */
    public String getTimeAgo() {
        return timeAgo(modified);
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreator(UserInfo creator) {
        this.creator = creator;
    }

    /**
     * Rebuilds the collation key so sorting follows the new name.
     */
    public void setName(String name) {
        this.name = name;
        this.collationKey = collator.getCollationKey(name);
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setModifier(UserInfo modifier) {
        this.modifier = modifier;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setIdCopy(int idCopy) {
        this.idCopy = idCopy;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    @Override
    public String toString() {
        if (name == null)
            name = "";
        return name;
    }
}
