/*
 * Offers static get and put helpers over SharedPreferences, using one Context fetched by init and
 * falling back to the app's default preferences when no file name is given. init must run before
 * any other call, because every accessor opens its store from mAppContext, which stays null until
 * then. Missing values come back as false, "" or 0, except from the avatar and nickname getters,
 * which return null.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talvavo.apps.store.TalvavoApplication;

public class SharedPrefUtils {
	private static Context mAppContext;
	
	private static final String tag = "SharedPrefUtils";

	public final static String KEY_AVATAR = "com.miiroad.app.KEY_AVATAR";
	public final static String KEY_NICKNAME = "com.miiroad.app.KEY_NICKNAME";

	public static void init() {
		mAppContext = TalvavoApplication.getAppContext();
	}

	public static SharedPreferences getSharedPreferences() {
		return getSharedPreferences(null);
	}

	private static SharedPreferences getSharedPreferences(String prefsName) {
		// an empty name selects the default preferences
		return TextUtils.isEmpty(prefsName) ? PreferenceManager
				.getDefaultSharedPreferences(mAppContext) : mAppContext
				.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

	}

	/**
	 * With a null or empty name this clears the default preferences, which also hold the pref_
	 * switches that SharePref reads.
	 */
	public static void clearSharedPreferences(String prefsName) {
		getSharedPreferences(prefsName).edit().clear().commit();
	}

	public static Boolean getBoolean(String key) {
		return getSharedPreferences().getBoolean(key, false);
	}

	public static void putBoolean(String key, Boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static Boolean getBoolean(String prefsName, String key) {
		return getSharedPreferences(prefsName).getBoolean(key, false);
	}

	public static void putBoolean(String prefsName, String key, Boolean value) {
		getSharedPreferences(prefsName).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Returns "" for a missing key, and putString stores "" when given null, so an absent key and
	 * a null write read back the same.
	 */
	public static String getString(String key) {
		return getSharedPreferences().getString(key, "");
	}
	
	public static String getString(String prefsName, String key) {
		return getSharedPreferences(prefsName).getString(key, "");
	}

	public static void putString(String key, String value) {
		putString(null, key, value);
	}

	/**
	 * Null becomes "", so the entry is kept rather than removed.
	 */
	public static void putString(String prefsName, String key, String value) {
		if (value == null) {
			value = "";
		}
		getSharedPreferences(prefsName).edit().putString(key, value).commit();
	}

	/**
	 * Returns 0 when the key is absent, unlike SharePref.getLong, which returns -1; the two also
	 * read different stores.
	 */
	public static long getLong(String key) {
		return getSharedPreferences().getLong(key, 0);
	}

	public static void putLong(String key, long value) {
		getSharedPreferences().edit().putLong(key, value).commit();
	}

	/**
	 * These three read the default preferences and return false until set.
	 */
	public static boolean getPrefNotifyLed() {
		return getBoolean("pref_led");
	}

	public static boolean getPrefNotifySound() {
		return getBoolean("pref_sound");
	}

	public static boolean getPrefNotifyVibrate() {
		return getBoolean("pref_vibrate");
	}

	public static void setSplash(boolean value) {
		putBoolean("pref_splash", value);
	}

	public static void setBackground(boolean value) {
		putBoolean("pref_background", value);
	}

	public static String getAvatar() {
		return getSharedPreferences().getString(KEY_AVATAR, null);
	}

	public static String getNickname() {
		return getSharedPreferences().getString(KEY_NICKNAME, null);
	}

	public static void saveNickname(String nick) {
		getSharedPreferences().edit().putString(KEY_NICKNAME, nick).commit();
	}

	/**
	 * Unlike putString, there is no "" substitution here: passing null removes the entry, so
	 * getAvatar then returns null.
	 */
	public static void saveAvatar(String avatar) {

		getSharedPreferences().edit().putString(KEY_AVATAR, avatar).commit();
	}

	public static void deleteAvatar() {
		getSharedPreferences().edit().remove(KEY_AVATAR).commit();
	}

}
