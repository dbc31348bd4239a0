/*
 * Reads the device's mobile network type and operator name from TelephonyManager. getNetworkType
 * turns the numeric type into a short label.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneStateUtils {

	/**
	 * Returns a human-readable string describing the network type.
	 */
	private static String getNetworkTypeString(int networkType) {
		// Only GPRS, EDGE and UMTS have labels; any other value, for example NETWORK_TYPE_LTE,
		// falls through and returns "UNKNOWN".
		String typeString = "UNKNOWN";
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			typeString = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			typeString = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			typeString = "UMTS";
			break;
		}
		return typeString;
	}

	public static String getNetworkType(Context ctx ) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return getNetworkTypeString(tm.getNetworkType());
	}
	
	public static String getNetworkOperatorName(Context ctx ) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is returned exactly as TelephonyManager reports it.
		return tm.getNetworkOperatorName();
	}
}
