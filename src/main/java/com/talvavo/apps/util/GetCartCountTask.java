/*
 * Background task that fetches the shopping-cart item count for one app id. It builds a query URL
 * and adds either the login info or this app's session id. It then fetches the reply as JSON and
 * returns its "result" string. The execute parameters are ignored.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.os.AsyncTask;

import ly.network.Ly_Http;

import org.json.JSONObject;

public class GetCartCountTask extends AsyncTask<String, Void, String>{
	private static final String TAG = "GetCartCountTask";
	private String mAppId;
	private Context mContext;
	public GetCartCountTask(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder url = new StringBuilder();
		url.append("http://www.app-host.example/m3/cart_number.php?");
		url.append("&appdm_id=" + mAppId);
		url.append("&clientKey=YOUR_CLIENT_KEY");
		// A logged-in user is identified by login info; otherwise the per-app session id stands
		// in.
		if (AccountUtils.isLoggedIn()) {
			url.append(AccountUtils.getUserLoginInfo(false));
		} else {
			url.append("&sid="+AppHelper.getSessionId(mContext, mAppId));
		}
		JSONObject object = Ly_Http.GetJSONObject_Compat(url.toString(), mContext);
		// Stays null when the fetch returned no object or the field is missing, because the catch
		// absorbs both.
		String result = null;
		try{
			result = object.getString("result");
		}catch (Exception e) {}
		return result;
	}
}
