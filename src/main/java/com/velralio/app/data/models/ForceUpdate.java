package com.velralio.app.data.models;

/**
 * Reply of meta/app/force. A mandatory update gets a dialog that cannot be dismissed; url is the
 * store page the OK button opens.
 */
public class ForceUpdate {

    private boolean mandatory;

    private String title;

    private String message;

    private String okBtnText;

    private String cancelBtnText;

    private String url;

    public boolean getMandatory() {
        return mandatory;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getOkBtnText() {
        return okBtnText;
    }

    public String getCancelBtnText() {
        return cancelBtnText;
    }

    public String getUrl() {
        return url;
    }
}
