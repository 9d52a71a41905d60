/*
 * Kind of user, each constant paired with a numeric code.
 */
package com.weltatia.verosync.model;

public enum UserType {
    TYPE_UNKNOWN(-1),
    TYPE_SUPER_USER(0);

    int code = -1;

    UserType(int code) {
        this.code = code;
    }

}
