/*
 * Saves the avatar and nickname from a general-info JSON reply through SharedPrefUtils rather than
 * the content provider, so parse returns an empty batch and getCount returns 0. deserializes must
 * return true first; it rejects replies without a result object, which parse dereferences.
 */
package com.talvavo.apps.clinic.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.talvavo.apps.clinic.io.model.GeneralInfoResponse;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.SharedPrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class GeneralInfoHandler extends JSONHandler {
	private static final String TAG = "GeneralInfoHandler";
	private GeneralInfoResponse response;
	public GeneralInfoHandler(Context context) {
		super(context);
	}
	@Override
	public ArrayList<ContentProviderOperation> parse() {
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		SharedPrefUtils.saveAvatar(response.result.avatar);
		// The nickname is read from the reply's "username" key, per the mapping in GeneralInfo.
		SharedPrefUtils.saveNickname(response.result.nickname);
		return batch;

	}

	@Override
	public boolean deserializes(String response) {
	    try {
	        this.response = new Gson().fromJson(response, GeneralInfoResponse.class);
	    } catch (JsonSyntaxException e) {
	        return false;
	    }
	    if (this.response == null || this.response.result == null) return false;
	    return true;
	}
	@Override
	public int getCount() {
		return 0;
	}
}
