/*
 * Plain holder for one notification's id, title, folder name, share and group ids, date and flags.
 * In the notification list, actionRequired decides whether a row offers accept and reject or only
 * delete, and the date is shown as relative time.
 */
package com.weltatia.verosync.model;

import java.util.Date;

/**
 * One notification. Ids of -1 mark unset values; title and folderName start empty.
 */
public class Notification {

    int notificationId = -1;
    String title = "";
    String folderName = "";
    int shareId = -1;
    /**
     * Starts false until setSeen is called.
     */
    boolean seen;
    int groupId = -1;
    Date date;
    boolean actionRequired = false;

    public String getTitle() {
        // A title set to null reads back as the empty string, and that empty string is stored in
        // its place.
        if (title == null)
            title = "";
        return title;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setActionRequired(boolean actionRequired) {
        this.actionRequired = actionRequired;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public int getShareId() {
        return shareId;
    }

    public boolean isActionRequired() {
        return actionRequired;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSeen() {
        return seen;
    }
}
