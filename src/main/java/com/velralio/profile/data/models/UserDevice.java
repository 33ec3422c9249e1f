package com.velralio.profile.data.models;

/**
 * Body of PUT user/device: the FCM token of this device.
 */
public class UserDevice {

    private String deviceToken;

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
