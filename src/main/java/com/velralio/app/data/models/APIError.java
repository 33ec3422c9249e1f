/*
 * Error payload read from a failed response: the JSON "error" field becomes the message, and the
 * status code is set afterwards from the HTTP response.
 */
package com.velralio.app.data.models;

import com.google.gson.annotations.SerializedName;

public class APIError {

    @SerializedName("error")
    private String message;

    private int statusCode;

    public int code() {
        return statusCode;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    public String message() {
        return message;
    }

    public APIError() { }
}
