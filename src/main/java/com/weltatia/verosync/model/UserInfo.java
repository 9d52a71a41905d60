/*
 * Holds a user's id, name, email, quota and type, filled through setters. A value of -1 marks an
 * unset id or quota, and the type starts as unknown.
 */
package com.weltatia.verosync.model;

public class UserInfo {

    int id = -1;
    String name = null;
    String email = null;
    long quota = -1;
    UserType type = UserType.TYPE_UNKNOWN;

    public void setId(int id) {
        this.id = id;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
