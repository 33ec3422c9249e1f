/*
 * Parses one comma-separated record of name, ISO code, dial code and an optional priority, then
 * looks up a drawable named flag_ followed by the ISO code.
 */
package com.velralio.auth.data.country;

import android.content.Context;

public final class CountryCode{

    public String name;
    public String dialCodeLabel;
    private String isoCode;
    private int dialCode;
    private int priority;
    public int flagResId;

    public CountryCode(Context context, String codeData) {
        // For the input "X,ab,44", the label becomes "+44" and the lookup uses "flag_ab".
        String[] splitData = codeData.split(",");
        name = splitData[0];
        isoCode = splitData[1];
        dialCode = Integer.parseInt(splitData[2]);
        dialCodeLabel = "+" + splitData[2];
        // Priority stays 0 when the fourth field is absent.
        if (splitData.length > 3) {
            priority = Integer.parseInt(splitData[3]);
        }
        String flagStr = "flag_" + isoCode;
        // getIdentifier returns 0 when no drawable matches.
        flagResId = context.getApplicationContext().getResources().getIdentifier(flagStr, "drawable",
                context.getApplicationContext().getPackageName());
    }
}
