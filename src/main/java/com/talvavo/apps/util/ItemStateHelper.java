/*
 * Records a state change on an app item and applies it to the content provider. clinicInform
 * stores the action, item id and target URI in a Bundle and returns this, so a call can be chained
 * into fire. fire reads them back and starts an asynchronous update; an empty app id makes it do
 * nothing, and clinicInform must run before fire.
 */
package com.talvavo.apps.util;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talvavo.apps.provider.ScheduleContract;

import ly.network.entities.CommandAction;

/**
 * 主要用来设置程序内item的状态，如已读
 */
public class ItemStateHelper {

	private final static String tag = "ItemStateHelper";

	private final static String BUNDLE_ACTION = "_action";

	private final static String BUNDLE_DATA_URI = "_uri";

	private final static String BUNDLE_ITEM_ID = "_some_id";

	private String mAppId;

	private final Context mContext;

	private Bundle mArgs;

	private CommandAction mAction;

	public ItemStateHelper(Context context, String appId) {
		mContext = context;
		mAppId = appId;
		mArgs = new Bundle();
	}

	/**
	 * 设置通知item 为已读
	 */
	public ItemStateHelper clinicInform(String itemid) {
		mArgs.putInt(BUNDLE_ACTION, CommandAction.READ_NOTICE.index);
		mArgs.putString(BUNDLE_ITEM_ID, itemid);
		mArgs.putParcelable(BUNDLE_DATA_URI,
				ScheduleContract.Clinic.buildInformIdUri(mAppId, itemid));
		return this;
	}

	public void fire(boolean activated) {
		// The stored index is used as a position in values(), so it must equal the enum's
		// position; if no action was set, getInt returns 0 and the first constant is picked.
		mAction = CommandAction.values()[mArgs.getInt(BUNDLE_ACTION)];
		if (!TextUtils.isEmpty(mAppId)) {
			ContentValues values = new ContentValues();
			AsyncQueryHandler handler = new AsyncQueryHandler(
					mContext.getContentResolver()) {
			};
			final Uri uri = mArgs.getParcelable(BUNDLE_DATA_URI);
			final String itemid = mArgs.getString(BUNDLE_ITEM_ID);
			switch (mAction) {
			// clinic
			case READ_NOTICE:
				// activated true stores "1" and false stores "0" in the read flag of the inform
				// row.
				values.put("inform_has_read", activated ? "1" : "0");
				break;
			// Any other action leaves values empty, and the update below is still started with it.
			default:
				break;
			}
			handler.startUpdate(-1, null, uri, values, null, null);
		}
	}
}
