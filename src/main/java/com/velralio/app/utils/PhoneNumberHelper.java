/*
 * Checks and formats phone numbers with libphonenumber, parsing them without a default region.
 */
package com.velralio.app.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class PhoneNumberHelper {
    public static boolean isValidPhoneNumber(final String number) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With a null region only numbers written with a leading + can be parsed; any other
            // input throws and the method returns false.
            Phonenumber.PhoneNumber phone1 = phoneUtil.parse(number, null);
            return phoneUtil.isValidNumber(phone1);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return false;
    }
    public static String formatInternational(final String number) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phone1 = phoneUtil.parse(number, null);
            return phoneUtil.format(phone1, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // Input that cannot be parsed is returned as it was given, so callers can still show
        // something.
        return number;
    }
}
