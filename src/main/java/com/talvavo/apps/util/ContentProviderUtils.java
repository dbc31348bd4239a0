/*
 * Wraps the ContentResolver for three jobs. It chooses insert or update by whether a URI returns
 * any rows right now. It stamps an app row's updated column, and it reads that column to decide
 * whether cached app content is more than a day old.
 */
package com.talvavo.apps.util;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.talvavo.apps.provider.ScheduleContract;

import java.util.ArrayList;

public class ContentProviderUtils {
	public static final String tag=ContentProviderUtils.class.getSimpleName();
	public static ContentProviderOperation.Builder InsertOrUpdateBuilder(Context context,Uri uri){
		// Counts rows with an empty projection on the calling thread; zero rows means an insert,
		// and anything else an update of every row the URI matches.
		Cursor c = context.getContentResolver().query(uri, new String[]{}, null, null, null);
		int _count=c.getCount();
		c.close();
		if(_count==0){
			//do insert
			return ContentProviderOperation.newInsert(uri);
		}else{
			//do update
			return ContentProviderOperation.newUpdate(uri);
		}
	}
	public static void InsertOrUpdateHandler(Context context,Uri uri,ContentValues values){
		// The anonymous handler overrides no callbacks, and with token -1 and a null cookie,
		// nothing watches for the async insert or update to finish.
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(context.getContentResolver()) {};
		Cursor c = context.getContentResolver().query(uri, new String[]{}, null, null, null);
		int _count=c.getCount();
		c.close();
		if(_count==0){
			//do insert
			queryHandler.startInsert(-1, null, uri, values);
		}else{
			//do update
			queryHandler.startUpdate(-1, null, uri, values, null, null);
		}
	}
	public static void updateAppTimestamp(Context context,Uri uri) {
		final ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		try {
			ContentValues values = new ContentValues();
			values.put("updated", System.currentTimeMillis());
			// Applied as a one-item batch, and both checked failure types are rethrown as
			// RuntimeException.
			batch.add(ContentProviderOperation.newUpdate(uri).withValue("updated", System.currentTimeMillis()).build());
			
			resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			throw new RuntimeException("Problem applying batch operation", e);
		}
	}
	public static boolean needRefreshContent(Context ctx,String appId){
		final Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		final Cursor c = ctx.getContentResolver().query(appUri, new String[] {
				"updated", }, null, null, null);
		long lastUpdated=0;
		boolean needUpdate;
		// A missing row counts as stale; otherwise the check is strict, so a row updated 25 hours
		// ago needs refreshing but one exactly 24 hours old does not.
		if(!c.moveToFirst()){
			needUpdate=true;
		}else{
			lastUpdated = c.getLong(0);
			// refresh when the last update is older than one day
			needUpdate=System.currentTimeMillis()-lastUpdated>DateUtils.DAY_IN_MILLIS;
		}
		c.close();
		return needUpdate;
	}
}
