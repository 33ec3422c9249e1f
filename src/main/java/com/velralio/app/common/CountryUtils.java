/*
 * Works out an upper-case country code for the device and loads a country table from a bundled
 * asset. getCountryIso stops at the first non-empty answer it finds, and the asset is read
 * independently of that lookup.
 */
package com.velralio.app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user's country is taken from the phone's own number first, then from the
 * network country, and finally from the current locale.
 */
public final class CountryUtils {

	public static String getCountryIso(Context context) {

		TelephonyManager tm = null;
		// Without READ_PHONE_STATE, tm stays null, so both telephony steps below are skipped and
		// the lookup falls straight to the locale.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

		String countryIso = null;
		String number = null;
		if (tm != null && !TextUtils.isEmpty(number = tm.getLine1Number())
				&& !number.matches("^0*$")) {
			countryIso = regionFromNumber(number);
		}

		if (countryIso == null) {
			countryIso = tm != null ? tm.getNetworkCountryIso() : null;
			if (TextUtils.isEmpty(countryIso)) {

				countryIso = context.getResources().getConfiguration().locale
						.getCountry();
			}
		}

		// Network codes come in lower case, so "us" becomes "US". A locale with no country yields
		// an empty string, not null.
		return countryIso != null ? countryIso.toUpperCase(Locale.ROOT) : null;
	}

	private static String regionFromNumber(String number) {
		if (number == null)
			return null;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumber phone = null;
		String region = null;
		try {
			// With a null default region, the parser accepts only numbers written with a leading
			// plus and country code; a local number throws and yields null.
			phone = phoneUtil.parse(number, null);
			region = phoneUtil.getRegionCodeForNumber(phone);
		} catch (NumberParseException e) {
			return null;
		}
		return region;
	}

	public static Map<String, String[]> loadCountries(Context context) {

		Map<String, String[]> codes = new HashMap<String, String[]>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context
					.getApplicationContext().getAssets()
					.open("countries.dat"),"UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line needs at least two comma-separated fields. The second field is the key
				// and the whole split line is the value, so a repeated key keeps the last line.
				String[] details = line.split(",");
				codes.put(details[1], details);
			}
		} catch (IOException e) {
			// an unreadable file leaves whatever was read so far
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return codes;
	}
}
