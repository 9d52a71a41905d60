package com.weltatia.verosync.model;

/**
 * What a share request (task 11) sends. The getters keep the order in which ServerDataTask hands
 * them to sendShareRequest/sendRequest, which is the order RestClient.sendLink takes them:
 * getMessage() is the sign-in flag, getPermissions() the send-email flag and getExpiration() the
 * upload flag.
 */
public class ShareParameters {

    String recipients;
    String message;
    boolean requireSignIn;
    boolean sendEmail;
    int shareType;
    boolean uploadAllowed;

    public ShareParameters(String recipients, String message, boolean requireSignIn,
            boolean sendEmail, int shareType, boolean uploadAllowed) {
        this.recipients = recipients;
        this.message = message;
        this.requireSignIn = requireSignIn;
        this.sendEmail = sendEmail;
        this.shareType = shareType;
        this.uploadAllowed = uploadAllowed;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return message;
    }

    public boolean getMessage() {
        return requireSignIn;
    }

    public boolean getPermissions() {
        return sendEmail;
    }

    public int getShareType() {
        return shareType;
    }

    public boolean getExpiration() {
        return uploadAllowed;
    }
}
