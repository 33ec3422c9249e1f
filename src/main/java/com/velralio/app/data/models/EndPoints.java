/*
 * Plain holder for the three address strings returned by the endpoints call. It has no validation
 * or defaults, so any field missing from the JSON stays null.
 */
package com.velralio.app.data.models;

public class EndPoints {

    private String restApi;

    private String chatApi;

    private String host;

    public String getRestApi() {
        return restApi;
    }

    public void setRestApi(String restApi) {
        this.restApi = restApi;
    }

    public String getChatApi() {
        return chatApi;
    }

    public void setChatApi(String chatApi) {
        this.chatApi = chatApi;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
