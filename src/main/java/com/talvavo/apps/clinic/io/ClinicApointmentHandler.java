/*
 * Turns a JSON reply of appointment records into content provider operations. deserializes parses
 * the reply with Gson into the result field, and parse then builds a batch that deletes the app's
 * stored appointments and inserts one row per record. The app id is read once at construction, and
 * parse returns an empty batch when it is empty. parse reads the field that deserializes sets, so
 * deserializes must return true before parse is called.
 */
package com.talvavo.apps.clinic.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.clinic.io.model.ClinicRecordResponse;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.TemplateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class ClinicApointmentHandler extends JSONHandler {
	private static final String TAG = "ClinicApointmentHandler";
	private String mAppId;
	private ClinicRecordResponse result;
	public ClinicApointmentHandler(Context context) {
		super(context);
		mAppId = TemplateUtils.getAppId(mContext);
	}
	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		if (!TextUtils.isEmpty(mAppId)) {
			Uri insertUri = ScheduleContract.Clinic.buildApointmentUri(mAppId);
			ContentProviderOperation.Builder builder;
			// The delete goes first so the inserts replace the old appointment rows rather than
			// add to them; with zero records the batch only clears them.
			batch.add(ContentProviderOperation.newDelete(insertUri).build());
			for (final ClinicRecordResponse.ClinicRecord record : result.result) {
				Uri apointmentUri = ScheduleContract.Clinic.buildApointmentIdUri(mAppId, record.doctorID);
				// Each insert targets a URI built from the record's doctor id, while the row's
				// columns come straight from the record's string fields.
				builder = ContentProviderOperation.newInsert(apointmentUri)
						.withValue("updated", System.currentTimeMillis())
						.withValue("app_id", mAppId)
						.withValue("apointment_doctor_id", record.doctorID)
						.withValue("apointment_doctor_name", record.doctorName)
						.withValue("apointment_date", record.date)
						.withValue("apointment_time", record.time)
						.withValue("apointment_reason", record.reason)
						;
				batch.add(builder.build());
				}
			
		}
		return batch;

	}

	@Override
	public boolean deserializes(String response) {
	    try {
	        result = new Gson().fromJson(response, ClinicRecordResponse.class);
	    } catch (JsonSyntaxException e) {
	        return false;
	    }
	    // A reply without the array counts as a failure, which is what lets parse loop over
	    // result.result without a null check.
	    if (result == null || result.result == null) return false;
	    return true;
	}
	@Override
	public int getCount() {
		return 1;
	}
}
