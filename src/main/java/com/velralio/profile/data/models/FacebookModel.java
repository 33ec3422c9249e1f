package com.velralio.profile.data.models;

/**
 * Body of the social login and sign-up requests. Gson leaves out the fields that stay null, so
 * the login sends only id, token and accountType.
 */
public class FacebookModel {

    private String id;

    private String token;

    private String accountType;

    private String username;

    private String guestId;

    public void setId(String id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }
}
