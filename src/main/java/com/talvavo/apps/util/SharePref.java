/*
 * Reads and writes login details, saved values and settings switches as key–value pairs through
 * Android SharedPreferences. It uses two stores: the private file named by PREFS_NAME for login
 * data and saved values, and the default preferences for the pref_ switches. Every method opens
 * its store from the Context it is given, so the class keeps no state besides the file name and
 * its methods may be called in any order. Writes go through commit(), which blocks until the data
 * is saved; its boolean result is ignored.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public class SharePref {
	private static final String tag = "SharePref";
	/**
	 * Public and not final, so assigning it sends every later read and write in this class to
	 * another file, while data written under the old name stays in the old file.
	 */
	public static String PREFS_NAME = "lyly.setting";

	/**
	 * Groups the key strings for the named file; because they are compile-time constants, they can
	 * be used as MappPreferences.KEY_... without an enclosing instance.
	 */
	public class MappPreferences {

		public static final String KEY_LOGIN_MODE = "login.with.which.mode";

		public static final String KEY_LOGIN_MODE_GOOGLE = "login.with.google";

		public static final String KEY_LOGIN_MODE_GOOGLE_TOKEN = "login.with.google.token";

		public static final String KEY_LOGIN_MODE_FACEBOOK = "login.with.facebook";

		public static final String KEY_LOGIN_MODE_FACEBOOK_TOKEN = "login.with.facebook.token";

		public static final String KEY_LOGIN_MODE_MIIROAD = "login.with.talvavo";

		public static final String KEY_LOGIN_MODE_MIIROAD_ID = "login.with.talvavo.id";

		public static final String KEY_LOGIN_MODE_MIIROAD_ID_MODE = "login.id.is.email.or.phone";

		public static final String KEY_LOGIN_MODE_MIIROAD_ID_EMAIL = "login.id.is.email";

		public static final String KEY_LOGIN_MODE_MIIROAD_ID_PHONE = "login.id.is.phone";

		public static final String KEY_LOGIN_MODE_MIIROAD_PWD = "login.with.talvavo.pwd";

		public static final String KEY_LOGIN_USERNAME = "login.username";

		public static final String KEY_APP_RELOAD_NEEDED = "app.reload.needed";
	}

	/**
	 * Replaces any earlier value under the same key. Reading a key back with a getter of another
	 * type throws ClassCastException, so pair this save with load and the long save with getLong.
	 */
	public static void save(Context context, String key, String text) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, text);

		editor.commit();
	}
	
	public static void save(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);

		editor.commit();
	}	

	/**
	 * Returns null when the key is absent.
	 */
	public static String load(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	/**
	 * Returns -1 when the key is absent, so a stored -1 cannot be told apart from a missing value.
	 */
	public static long getLong(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getLong(key, -1);
	}


	public static void delete(Context context, String _key) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(_key);
		editor.commit();

	}

	/**
	 * These pref_ switches read the default preferences, not the PREFS_NAME file. Each defaults to
	 * true when unset, except pref_mqtt_info, which defaults to false.
	 */
	public static boolean getPrefAutoUpdate(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean isAutoUpdate = mPrefs.getBoolean("pref_auto_update", true);
		return isAutoUpdate;
	}

	public static boolean getPrefLocation(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mPrefs.getBoolean("pref_auto_location", true);
	}

	public static boolean getPrefAnimation(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean isAnimation = mPrefs.getBoolean("pref_animation", true);
		return isAnimation;
	}

	public static boolean getPrefNotification(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mPrefs.getBoolean("pref_notification", true);
	}

	public static boolean getPrefHideMqttInfo(Context context) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return mPrefs.getBoolean("pref_mqtt_info", false);
	}
	
	/**
	 * Unlike the switches above, this reads the named file, and it returns "unknown" when nothing
	 * is stored there.
	 */
	public static String getPrefMqttStatus(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String mqttStatus = settings.getString("pref_mqtt_status", "unknown");
		return mqttStatus;
	}	

	public static String getLoginMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String loginMode = settings.getString(
				MappPreferences.KEY_LOGIN_MODE, null);
		return loginMode;
	}

	/**
	 * Returns the stored id Base64-encoded rather than as stored. URL_SAFE writes - and _ in place
	 * of + and /, NO_WRAP leaves out line breaks, and the = padding is kept; for example, "ab"
	 * becomes "YWI=". getBytes uses the platform default charset. Returns null when no id is
	 * stored.
	 */
	public static String getMiroadId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String loginId = settings.getString(
				MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID, null);
		if (loginId != null) {
			return Base64.encodeToString(loginId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		}
		return null;
	}

	public static String getMiroadPwd(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String loginPwd = settings.getString(
				MappPreferences.KEY_LOGIN_MODE_MIIROAD_PWD, null);
		return loginPwd;
	}

	public static String getFbToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String fbToken = settings.getString(
				MappPreferences.KEY_LOGIN_MODE_FACEBOOK_TOKEN, null);
		return fbToken;
	}

	public static String getGoogleToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(MappPreferences.KEY_LOGIN_MODE_GOOGLE_TOKEN, null);
	}

	/**
	 * Writes the value that getIdMode returns; because it is private, only this class can set it.
	 */
	private static void setIdMode(Context context, String type) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_MODE,
				type);
		editor.commit();
	}

	public static String getIdMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String idmode = settings.getString(
				MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_MODE, null);
		return idmode;
	}

	/**
	 * Stores the value exactly as passed, and getMiroadPwd returns it unchanged.
	 */
	public static void setMiroadPwd(Context context, String raw_pwd) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MappPreferences.KEY_LOGIN_MODE_MIIROAD_PWD, raw_pwd);
		editor.commit();
	}

	public static void setUsername(Context context, String username) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MappPreferences.KEY_LOGIN_USERNAME, username);
		editor.commit();
	}

	public static String getUsername(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String username = settings.getString(
				MappPreferences.KEY_LOGIN_USERNAME, null);
		return username;
	}

	/**
	 * Removes the ShareItems.BUNDLE_KEY_AVATAR entry from the named file.
	 * SharedPrefUtils.deleteAvatar removes a different key from the default preferences, so
	 * neither call clears the avatar entry the other one handles.
	 */
	public static void deleteAvatar(Context context) {
		SharePref.delete(context, ShareUtils.ShareItems.BUNDLE_KEY_AVATAR);
	}

	/**
	 * Empties only the named file; the pref_ switches in the default preferences keep their
	 * values.
	 */
	public static void clearAll(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}

}
