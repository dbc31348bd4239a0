/*
 * Replaces one of three cached app lists (hottest, latest or starred) with the apps from a JSON
 * list response. Callers choose the list by calling hotest, lastest or favourite on the new
 * handler. deserializes must then succeed to fill the response that parse reads. parse returns a
 * batch that first deletes the chosen list and then inserts one row per app, with every operation
 * flagged as a sync-adapter write.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppListResponse;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class AppListHandler extends JSONHandler {
	private static final String TAG = "AppListHandler";
	
	private AppListResponse response;
	
	/**
	 * List selection flags. If more than one is set, insert_apps checks hotest first, then
	 * lastest, then favourite.
	 */
	private boolean isFavourite;
	private boolean isLastest;
	private boolean isHotest;
	
	public AppListHandler(Context context, boolean local) {
		super(context);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		
		LogUtils.LOGI(TAG, "Updating insert hotest's apps");				
		insert_apps(response, batch);
		
		return batch;
	}

	private void insert_apps(AppListResponse response,
			ArrayList<ContentProviderOperation> batch) {
        
		Uri uri = null;
		if (isHotest) {
			uri = ScheduleContract.Apps.CONTENT_HOTEST_URI;
		}
		else if (isLastest) {
			uri = ScheduleContract.Apps.CONTENT_LASTEST_URI;
		}
		else if (isFavourite) {
			uri = ScheduleContract.Apps.CONTENT_STARRED_URI;
		}
		
		// The whole list is cleared before the inserts, so once the batch is applied the stored
		// list holds only this response's apps.
		batch.add(ContentProviderOperation.newDelete(
				ScheduleContract.addCallerIsSyncAdapterParameter(uri)
					).build());
		  
		// sno is checked before it is incremented, so entries are taken while sno runs from 0 to
		// 100. That caps the list at 101 items, and entries with empty IDs still count toward the
		// cap.
		int sno = 0;  
		App[] rows = response.result;		
		for(App item : rows) {
			// avoid too many entries
			//
			if(sno > 100) { break; }
			sno++;
            
			String id = item.id;
			if (TextUtils.isEmpty(id)) {
				LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
				continue;
			}
			
			// Rows in the starred list force app_is_fav to "1", since every app in that list is a
			// favourite; the other lists copy the server's flag.
			if (isFavourite) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        ScheduleContract.addCallerIsSyncAdapterParameter(uri))
                        .withValue("updated", System.currentTimeMillis())
	                    .withValue("app_id", item.id)
				        .withValue("app_icon", item.icon)
				        .withValue("app_actor", item.username)
			            .withValue("app_name", item.appname)
			            .withValue("app_postdate", item.postdate)
	                    .withValue("app_download", item.download)
	                    .withValue("app_latitude", item.latitude)
	                    .withValue("app_longitude", item.longitude)
	                    .withValue("app_city", item.city)
	                    .withValue("app_country", item.country)
	                    .withValue("app_address", item.addr)
	                    .withValue("app_is_fav", "1")	                    
	                    ;
                batch.add(builder.build());
			}
			else {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
		                        ScheduleContract.addCallerIsSyncAdapterParameter(uri))
		                        .withValue("updated", System.currentTimeMillis())
			                    .withValue("app_id", item.id)
						        .withValue("app_icon", item.icon)
						        .withValue("app_actor", item.username)
					            .withValue("app_name", item.appname)
					            .withValue("app_postdate", item.postdate)
			                    .withValue("app_download", item.download)
			                    .withValue("app_latitude", item.latitude)
			                    .withValue("app_longitude", item.longitude)
			                    .withValue("app_city", item.city)
			                    .withValue("app_country", item.country)
			                    .withValue("app_address", item.addr)
			                    .withValue("app_is_fav", item.isfav)
			                    ;
		                batch.add(builder.build());
			}			
        }		
	}

	
	/**
	 * Builder-style setters that return this, so the list can be chosen in the same expression
	 * that creates the handler.
	 */
	public AppListHandler favourite() {
		isFavourite = true;
		return this;
	}
	
	public AppListHandler lastest() {
		isLastest = true;
		return this;
	}
	
	public AppListHandler hotest() {
		isHotest = true;
		return this;
	}

	@Override
	public boolean deserializes(String json) {
		try {
			response = new Gson().fromJson(json, AppListResponse.class);
		} catch (JsonSyntaxException e) {
			return false;
		}
		
		return response != null && response.result != null;
	}

	@Override
	public int getCount() {
		return 1;
	}

}
