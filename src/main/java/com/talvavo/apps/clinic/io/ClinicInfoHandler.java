package com.talvavo.apps.clinic.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.clinic.io.model.ClinicInfoResponse;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class ClinicInfoHandler extends JSONHandler {
	private static final String TAG = "ClinicInfoHandler";
	private String mAppId;
	private ClinicInfoResponse response;
	public ClinicInfoHandler(Context context, String appid) {
		super(context);
		mAppId = appid;
	}
	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		if (!TextUtils.isEmpty(mAppId)) {
			Uri appUri = ScheduleContract.Apps.buildAppPreferencesUri(mAppId);
			ContentProviderOperation.Builder builder = ContentProviderUtils.InsertOrUpdateBuilder(mContext, appUri);
			// Only the exact string "1" stores 1. Any other value, or none, stores 0.
			builder.withValue("clinic_is_doctor", "1".equals(response.isDoctor)?1:0);
			// clinic_patient_id takes the reply's "comment" key, as mapped in ClinicInfoResponse.
			builder.withValue("clinic_patient_id", response.cid);
			batch.add(builder.build());
		}
		return batch;

	}

	@Override
	public boolean deserializes(String response) {
	    try {
	        this.response = new Gson().fromJson(response, ClinicInfoResponse.class);
	    } catch (JsonSyntaxException e) {
	        return false;
	    }
	    // Only a null parse result fails here; missing keys leave fields null and still pass.
	    if (this.response == null) return false;
	    return true;
	}
	@Override
	public int getCount() {
		return 1;
	}
}
