/*
 * Three kinds of browser entry, each with a numeric code.
 */
package com.weltatia.verosync.model;

public enum EntryType {
    TYPE_FILE(0), TYPE_FOLDER(1), TYPE_NAVIGATE_UP(2);

    int code = -1;

    EntryType(int code) {
        this.code = code;
    }

}
