package com.weltatia.verosync.model;

import java.util.Date;

/**
 * One notification. Ids and type of -1 mark unset values; title and message start empty.
 */
public class Notification {

    int requestId = -1;
    String title = "";
    String message = "";
    int type = -1;
    boolean unread;
    int groupId = -1;
    Date date;
    /**
     * Decides whether the row shows the accept/reject buttons or the delete icon.
     */
    boolean handled = false;

    /**
     * A null title set through setTitle is turned into "" on read and stored.
     */
    public String getTitle() {
        if (title == null)
            title = "";
        return title;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isHandled() {
        return handled;
    }

    public Date getDate() {
        return date;
    }

    public boolean isUnread() {
        return unread;
    }
}
