package com.velralio.settings.data.models;

/**
 * Body of the e-mail verification requests. Gson leaves out the fields that stay null, so
 * new EmailVerification("a@b.c") is sent as {"email":"a@b.c"}.
 */
public class EmailVerification {

    private String email;

    private String code;

    private String phone;

    public EmailVerification(String email) {
        this.email = email;
    }

    public EmailVerification(String email, String code) {
        this.email = email;
        this.code = code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
