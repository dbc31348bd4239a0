/*
 * Wraps an Activity to open screens (map, comments), build plain-text share intents and start them
 * through a system chooser, and offers static helpers that read one column from the content
 * provider. The share methods all funnel through createShareIntent, then wrap the result in a
 * chooser whose title comes from string resources. setItemStarred writes the starred flag locally
 * with an AsyncQueryHandler and also sends the change through PostCommandTask. Most static lookups
 * query one column, read only the first row, close the cursor and return null when nothing
 * matched; the theme methods resolve an app id and apply one of two styles.
 */
package com.talvavo.apps.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.ui.CommentsActivity;

/**
 * ui相关的帮助函数
 * 
 */
public final class ItemHelper {

	@SuppressWarnings("unused")
	private static final String TAG = "ItemHelper";

	/**
	 * Supplies the context for intents, string resources and the content resolver, so every
	 * instance method needs it non-null.
	 */
	private final Activity mActivity;

	public ItemHelper(Activity activity) {
		mActivity = activity;
	}

	public void startMapActivity(final String roomId) {
		final Intent intent = new Intent(mActivity.getApplicationContext(),
				UIUtils.getMapActivityClass(mActivity));
		// The room id travels under this fixed extra key, and UIUtils chooses which map activity
		// class receives it.
		intent.putExtra("com.google.android.iosched.extra.ROOM", roomId);
		mActivity.startActivity(intent);
	}

	public Intent createShareIntent(final int messageTemplateResId,
			final String timestamp, final String title, final String actor,
			String url) {
		// The template receives its format arguments in the order title, actor, url, timestamp,
		// not in parameter order, so %1$s is the title and %4$s the timestamp, which is the first
		// parameter.
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(mActivity)
				.setType("text/plain")
				.setText(
						mActivity.getString(messageTemplateResId, title,
								actor, url, timestamp));

		return builder.getIntent();
	}

	public Intent createShareIntent(String msg) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(mActivity).setType("text/plain").setText(msg);

		return builder.getIntent();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void tryConfigureShareMenuItem(MenuItem menuItem,
			final int messageTemplateResId, final String title,
			final String hashtags, String url) {
	}

	public void shareSession(Context context, int messageTemplateResId,
			String timestamp, String title, String actor, String url) {
		// The chooser title is the plain R.string.share text.
		context.startActivity(Intent.createChooser(
				createShareIntent(messageTemplateResId, timestamp, title,
						actor, url),
				context.getString(R.string.share)));

	}

	public void shareSession(Context context, int messageId, String title,
			String url) {
		// Both strings are formatted here: messageId gets title and url, and the chooser title
		// R.string.share_title gets the title.
		context.startActivity(Intent.createChooser(
				createShareIntent(context.getString(messageId, title, url)),
				context.getString(R.string.share_title, title)));

	}

	/**
	 * Set this item's starred status.
	 * 
	 * @param starred
	 *            是否被用户收藏，0：否；1：是
	 */
	public void setItemStarred(final Uri sessionUri, final String starred) {
		// The URI is passed through ScheduleContract's sync-adapter marker first, and both the
		// item id and the update below use this marked URI.
		Uri sesUri = ScheduleContract
				.addCallerIsSyncAdapterParameter(sessionUri);
		String itemId = ScheduleContract.Items.getItemsId(sesUri);
		final ContentValues values = new ContentValues();
		// The flag is stored as a string, and only "1" is sent to the server as starred; a null
		// value fails at the equals call below.
		values.put("item_starred", starred);
		// AsyncQueryHandler is abstract, hence the empty anonymous subclass; no callbacks are
		// overridden, so the update's result is ignored.
		AsyncQueryHandler handler = new AsyncQueryHandler(
				mActivity.getContentResolver()) {
		};
		// Token -1 and a null cookie are never checked; with no selection, the URI alone chooses
		// the row.
		handler.startUpdate(-1, null, sesUri, values, null, null);
		// The server-side favourite is sent at once on the application context and does not wait
		// for the local update to finish.
		Utils.executeAsyncTask(new PostCommandTask(mActivity
				.getApplicationContext(), null, null).itemFavourite(itemId,
				starred.equals("1")), (Void) null);
	}

	/**
	 * 显示评论
	 */
	public void startSocialStream(String itemid, String itemName) {
		Intent i = new Intent(mActivity, CommentsActivity.class);
		i.putExtra("intent.key.comment.id", itemid);
		i.putExtra(Intent.EXTRA_TITLE, itemName);
		// If CommentsActivity is already in the task, the activities above it are cleared and it
		// is reused instead of another copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(i);
	}

	/**
	 * 分享应用
	 */
	public void shareApp(Context context, String msg) {
		shareApp(context, msg, false);
	}

	public void shareApp(Context context, String msg,boolean isSmsFirst) {
		Intent chooserIntent =Intent.createChooser(
				createShareIntent(msg),
				context.getString(R.string.share));
		// With isSmsFirst, an SMS compose intent carrying the same text is added as an initial
		// intent, so the chooser offers it beside the share targets.
		if (isSmsFirst) {
			Intent it = new Intent(Intent.ACTION_VIEW); 
			it.putExtra("sms_body", msg); 
			it.setType("vnd.android-dir/mms-sms"); 
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{it});
		}
		context.startActivity(chooserIntent);
	}
	
	public static String getAppId(Context context, Uri item_or_news_uri) {
		String id = null;
		Cursor cursor = context.getContentResolver().query(item_or_news_uri,
				new String[] { "app_id" }, null, null, null);
		// An empty result leaves id null.
		if (cursor.moveToFirst()) {
			id = cursor.getString(0);
		}
		cursor.close();
		return id;
	}

	/**
	 * Yields true only when the first row has a news_link that is neither null nor ""; no row or
	 * an empty link gives false.
	 */
	public static boolean isNewsLink(Context context, Uri newsUri) {
		boolean is_news_link = false;
		Cursor newsCursor = context.getContentResolver().query(newsUri,
				new String[] { "news_link" }, null, null, null);
		if (newsCursor.moveToFirst()) {
			String news_link = newsCursor.getString(0);
			if (!TextUtils.isEmpty(news_link)) {
				is_news_link = true;
			}
		}
		newsCursor.close();

		return is_news_link;
	}

	public static String getNewsUrl(Context context, Uri newsUri) {
		Cursor newsCursor = context.getContentResolver().query(newsUri,
				new String[] { "news_link" }, null, null, null);
		newsCursor.moveToFirst();
		String news_link = newsCursor.getString(0);
		newsCursor.close();

		return news_link;
	}

	public static String getNewsTitle(Context context, Uri newsUri) {
		String title = null;
		Cursor newsCursor = context.getContentResolver().query(newsUri,
				new String[] { "news_title" }, null, null, null);
		if (newsCursor.moveToFirst()) {
			title = newsCursor.getString(0);
		}
		newsCursor.close();
		return title;
	}

	public static void changeThemeIfNeeded(Activity activity, Intent intent) {
		// A null intent, or one without a data URI, leaves the theme unchanged; so does a data URI
		// whose query returns no row.
		if(intent==null){ return;}
		if (intent.getData() != null) {
			Cursor cursor = activity.getContentResolver().query(
					intent.getData(), new String[] { "app_id" }, null,
					null, null);
			if (cursor.moveToFirst()) {
				String appId = cursor.getString(0);
				changeThemeIfNeeded(activity, appId);
			}
			cursor.close();
		}
	}

	public static void changeThemeIfNeeded(Activity activity) {
		// Uses the app id held by TemplateUtils rather than one read from an intent.
		changeThemeIfNeeded(activity, TemplateUtils.getAppId());

	}

	/**
	 * 切换theme
	 */
	public static void changeThemeIfNeeded(Activity activity, String appId) {
		// The wedding template gets Theme_wedding and every other app gets Theme_Shop_Home;
		// applyStyle with force true overrides matching attributes, and only views inflated
		// afterwards see the change.
		if (TemplateUtils.isWeddingTemplate(activity,appId)) {
			activity.getTheme().applyStyle(R.style.Theme_wedding, true);
		} else {
			activity.getTheme().applyStyle(R.style.Theme_Shop_Home, true);
		}
	}

	/**
	 * 获取条目的标题
	 */
	public static String getItemTitle(Context mContext, String itemId) {
		String title = null;
		// The item id selects the row through the URI itself, so no selection clause is needed.
		final Uri newsUri = ScheduleContract.Items.buildItemsUri(itemId);
		Cursor newsCursor = mContext.getContentResolver().query(newsUri,
				new String[] { "item_name" }, null, null, null);
		if (newsCursor.moveToFirst()) {
			title = newsCursor.getString(0);
		}
		newsCursor.close();
		return title;
	}

	public static String getDoctorName(Context mContext, String doctorId) {
		String title = null;

		// The doctor lookup is scoped to the current app id from TemplateUtils plus the doctor id.
		final Uri clinicUri = ScheduleContract.Clinic.buildApointmentIdUri(
				TemplateUtils.getAppId(), doctorId);
		Cursor newsCursor = mContext.getContentResolver().query(clinicUri,
				new String[] { "apointment_doctor_name" }, null, null,
				null);
		if (newsCursor.moveToFirst()) {
			title = newsCursor.getString(0);
		}
		newsCursor.close();
		return title;
	}

	public static String getCustomerName(Context mContext, String lid,
			String cid) {
		String title = null;
		final Uri clinicUri = ScheduleContract.Apps.buildChatroomUri(
				TemplateUtils.getAppId(), lid);
		// Rows of chatroom lid are filtered by cid through a bound selection argument, and the
		// title of the first match is returned.
		Cursor c = mContext.getContentResolver().query(clinicUri,
				new String[] { "chatroom_title" },
				"chatroom_cid=?", new String[] { cid }, null);
		if (c.moveToFirst()) {
			title = c.getString(0);
		}
		c.close();
		return title;
	}

	public static String getItemType(String itemId) {
		String type = null;
		final Uri newsUri = ScheduleContract.Items.buildItemsUri(itemId);
		// Runs on the application context, so it can be called without an Activity or Context
		// argument.
		Cursor cursor = TalvavoApplication.getAppContext()
				.getContentResolver()
				.query(newsUri, new String[] { "item_type" }, null, null, null);
		if (cursor.moveToFirst()) {
			type = cursor.getString(0);
		}
		cursor.close();
		return type;
	}

	public static String getNewsLayoutId(String news_id) {
		String layoutId = null;
		Uri uri = ScheduleContract.News.buildNewsUri(news_id);
		// Like getItemType, it needs only the news id and takes its context from the application.
		Context context = TalvavoApplication.getAppContext();
		Cursor newsCursor = context.getContentResolver().query(uri,
				new String[] { "layout_id" }, null, null, null);

		if (newsCursor.moveToFirst()) {
			layoutId = newsCursor.getString(0);
		}
		newsCursor.close();

		return layoutId;
	}

}
