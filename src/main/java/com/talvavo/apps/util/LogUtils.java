/*
 * Logging entry points grouped by level. Only the two LOGW overloads write anything, passing tag,
 * message and optional cause straight to android.util.Log.w with the tag left unchanged; the
 * methods for the other levels have empty bodies. The private constructor keeps the class from
 * being instantiated.
 */
package com.talvavo.apps.util;

import android.util.Log;

public class LogUtils {

	private static final String LOG_PREFIX = "mapp_";
	private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static void LOGD(final String tag, String message) {
	}

	public static void LOGD(final String tag, String message, Throwable cause) {
	}

	public static void LOGV(final String tag, String message) {
	}

	public static void LOGV(final String tag, String message, Throwable cause) {
	}

	public static void LOGI(final String tag, String message) {
	}

	public static void LOGI(final String tag, String message, Throwable cause) {
	}

	public static void LOGW(final String tag, String message) {
		Log.w(tag, message);
	}

	public static void LOGW(final String tag, String message, Throwable cause) {
		Log.w(tag, message, cause);
	}

	public static void LOGE(final String tag, String message) {
	}

	public static void LOGE(final String tag, String message, Throwable cause) {
	}

	private LogUtils() {
	}
}
