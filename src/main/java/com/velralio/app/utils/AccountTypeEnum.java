/*
 * Enumerates account kinds with integer codes and maps a stored code back to its constant, falling
 * back to INVALID.
 */
package com.velralio.app.utils;

public enum  AccountTypeEnum {
    INVALID(-1),
    DEFAULT(0),
    FB_SOCIAL(1),
    GUEST(2);
    private int code;
    AccountTypeEnum(int code) {
        this.code = code;
    }
    public static AccountTypeEnum fromValue(int code) {
        AccountTypeEnum result;
        switch (code) {
            case 0:
                result = DEFAULT;
                break;
            case 1:
                result = FB_SOCIAL;
                break;
            case 2:
                result = GUEST;
                break;
            // Any code other than 0, 1 or 2 lands here, so -1 and unknown values both give
            // INVALID.
            default:
                result = INVALID;
                break;
        }
        return result;
    }
}
