package com.weltatia.verosync.model;

/**
 * What a share request (task 11) sends. The getters keep the order in which ServerDataTask hands
 * them to sendShareRequest/sendRequest, which is the order RestClient.sendLink takes them.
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

    public String getMessage() {
        return message;
    }

    public boolean isSignInRequired() {
        return requireSignIn;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public int getShareType() {
        return shareType;
    }

    public boolean isUploadAllowed() {
        return uploadAllowed;
    }
}
