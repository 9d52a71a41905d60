package com.weltatia.verosync.model;

import java.util.Date;

/**
 * A version row. The fileId is fixed at construction; the other fields are set afterwards.
 */
public class VersionInfo {

    Date date;
    int number;
    String label = "Version";
    String separator = " ";
    int fileId;
    int versionId;

    public VersionInfo(int fileId) {
        this.fileId = fileId;
    }

    public Date getDate() {
        return date;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Label, separator and number joined. For example, number 3 gives "Version 3".
     */
    public String getDisplayName() {
        return label + separator + number;
    }

}
