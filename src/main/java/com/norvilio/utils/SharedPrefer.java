/*
 * Keeps the signed-in user's id, name and head picture path, the last backup day, and the location
 * strings in the private preference file "norvilio". Each call reaches that file through the
 * application context, so this works from any class without a Context. Each save commits before it
 * returns. Readers fall back to "0" for the user id and head picture path, "" for the name and
 * address, and 0 for the backup day.
 */
package com.norvilio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvilio.NorviLioApplication;

/**
 * The user's settings, kept in the application's preferences. A guest has the user id "0".
 */
public class SharedPrefer {
    private static final String PREFS_NAME = "norvilio";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_HEAD_URL = "userHeadUrl";
    private static final String KEY_UPLOAD_DB_DATE = "uploadDbDate";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";

    private static SharedPreferences prefs() {
        // The file is looked up again on every call, so values always come from the
        // application-wide preference file, never from a copy kept here.
        return NorviLioApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void save(String key, String value) {
        // commit() writes synchronously on the calling thread, so a get right after a save already
        // sees the new value.
        prefs().edit().putString(key, value).commit();
    }

    public static String getUserId() {
        // "0" is the guest id, so a user who never signed in reads as a guest.
        return prefs().getString(KEY_USER_ID, "0");
    }

    public static void saveUserId(String userId) {
        save(KEY_USER_ID, userId);
    }

    public static String getUserName() {
        return prefs().getString(KEY_USER_NAME, "");
    }

    public static void saveUserName(String userName) {
        save(KEY_USER_NAME, userName);
    }

    public static String getUserHeadUrl() {
        // The default is "0" here, not "", so an unset head picture path reads as "0".
        return prefs().getString(KEY_USER_HEAD_URL, "0");
    }

    public static void saveUserHeadUrl(String userHeadUrl) {
        save(KEY_USER_HEAD_URL, userHeadUrl);
    }

    /**
     * The day of the last database backup, as milliseconds; 0 before the first.
     */
    public static long getUploadDbDate() {
        // The key is stored as a long, so it must always be read with getLong. Reading a long key
        // with getString would throw ClassCastException.
        return prefs().getLong(KEY_UPLOAD_DB_DATE, 0);
    }

    public static void saveUploadDbDate(long uploadDbDate) {
        // Unlike the string settings, this is written directly because save() only puts strings.
        prefs().edit().putLong(KEY_UPLOAD_DB_DATE, uploadDbDate).commit();
    }

    public static void saveLatitude(String latitude) {
        save(KEY_LATITUDE, latitude);
    }

    public static void saveLongitude(String longitude) {
        save(KEY_LONGITUDE, longitude);
    }

    public static String getAddress() {
        return prefs().getString(KEY_ADDRESS, "");
    }

    public static void saveAddress(String address) {
        save(KEY_ADDRESS, address);
    }

    public static void saveCity(String city) {
        save(KEY_CITY, city);
    }
}
