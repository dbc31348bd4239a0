/*
 * Replaces the stored inform messages with those in a JSON reply. deserializes parses it with
 * Gson, and parse builds a batch that deletes the rows under the app's inform URI and then inserts
 * one row per message; getCount reports the number of messages. The app id comes from
 * TemplateUtils at construction, and an empty id yields an empty batch. parse and getCount both
 * rely on an earlier successful deserializes.
 */
package com.talvavo.apps.clinic.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.clinic.io.model.ClinicInformResponse;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.TemplateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class ClinicInformHandler extends JSONHandler {
	private static final String TAG = "ClinicInformHandler";
	private String mAppId;
	private ClinicInformResponse result;
	public ClinicInformHandler(Context context) {
		super(context);
		mAppId = TemplateUtils.getAppId(mContext);
	}
	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		if (!TextUtils.isEmpty(mAppId)) {
			Uri insertUri = ScheduleContract.Clinic.buildInformUri(mAppId);
			ContentProviderOperation.Builder builder;
			// The delete precedes the inserts so the batch replaces the rows; if the list is
			// missing, the batch holds only the delete.
			batch.add(ContentProviderOperation.newDelete(insertUri).build());
			if (result.result == null || result.result.list == null) return batch;
			for (final ClinicInformResponse.ClinicInformResult record : result.result.list) {
				builder = ContentProviderOperation.newInsert(insertUri)
						.withValue("updated", System.currentTimeMillis())
						.withValue("app_id", mAppId)
						.withValue("inform_id", record.msg_id)
						.withValue("inform_has_read", "1".equals(record.read)?1:0)
						.withValue("inform_message", record.message)
						.withValue("inform_post_date", record.post_date)
						;
				batch.add(builder.build());
				}
			
		}
		return batch;

	}

	@Override
	public boolean deserializes(String response) {
	    try {
	        result = new Gson().fromJson(response, ClinicInformResponse.class);
	    } catch (JsonSyntaxException e) {
	        return false;
	    }
	    if (result == null || result.result == null || result.result.list == null) return false;
	    return true;
	}
	@Override
	public int getCount() {
		return result.result.list.length;
	}
}
