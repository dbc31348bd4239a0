/*
 * Per-app settings and metadata helpers backed by the ScheduleContract content provider, keyed by
 * an app id. Reads go to four kinds of rows: the app row, the app layout row, the app preferences
 * row and the layout component rows. Writes go through ContentProviderUtils.InsertOrUpdateHandler,
 * with the app id always added to the values. Boolean preferences are stored as 1/0 integers and
 * read back as true only when exactly 1. Several update methods reset the init timestamp to -1
 * after writing, which makes it read the same as "no preferences row".
 */
package com.talvavo.apps.util;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.ui.HomeActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.network.entities.LayoutType;

/**
 * Instance methods (share, star, splash/background preferences) use the Activity given at
 * construction. Static methods use either a passed Context or the application-wide context.
 */
public class AppHelper {
	private static final String TAG = "AppHelper";
	/**
	 * Activity used to resolve string resources, build the share intent and obtain the content
	 * resolver for the asynchronous star update.
	 */
	private Activity mActivity;

	public AppHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The message is the msgTemplateId string resource formatted with appName as its first
	 * argument and extTrackUrl as its second, so the template must expect two format arguments in
	 * that order.
	 */
	public Intent createShareIntent(int msgTemplateId, String appName,
			String extTrackUrl) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(mActivity).setType("text/plain")
				.setText(mActivity.getString(msgTemplateId, appName, extTrackUrl));
		return builder.getIntent();

	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing HomeActivity instead of
	 * stacking a new one. The layout and main-tab extras are the string "-1", not an int.
	 */
	public static Intent getHomeIntent(Context context, String appId) {
		Intent homeIntent = new Intent(context, HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.putExtra("this.app.id", appId);
		homeIntent.putExtra("com.talvavo.mapp.LAYOUT_ID", "-1");
		homeIntent.putExtra("com.talvavo.mapp.MAIN_TAB", "-1");
		homeIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.title_home));
		return homeIntent;
	}

	public void shareApp(Context context, int msgTemplate, String appName,
			String extTrackUrl) {
		// The chooser is started from the passed context rather than the stored Activity.
		context.startActivity(Intent.createChooser(createShareIntent(msgTemplate, appName,
				extTrackUrl), context.getString(R.string.share)));
	}

	public void setAppStarred(Uri appUri, String appStarred) {
		// The URI is marked with the caller-is-sync-adapter parameter before the app id is parsed
		// from it, and that same marked URI is the one updated.
		Uri appComUri = ScheduleContract.addCallerIsSyncAdapterParameter(appUri);
		final String appId = ScheduleContract.Apps.getAppId(appComUri);
		final ContentValues values = new ContentValues();

			values.put("app_is_fav", appStarred);
			// The anonymous handler overrides nothing, so the completion callback is ignored. The
			// update runs in the background and may not be written yet when this method returns.
			AsyncQueryHandler handler = new AsyncQueryHandler(mActivity.getContentResolver()) {
			  };

			// There is no selection, so the update applies to whatever rows the URI itself
			// addresses. The token is -1 and the cookie is null.
			handler.startUpdate(-1, null, appComUri, values, null, null);

			// also report the favourite state to the server
			PostCommandTask postStarred = new PostCommandTask(mActivity.getApplicationContext(), null, null).appFavourite(appId,
					appStarred.equals("1"));
			// The server post starts without waiting for the local update, so the two run
			// independently.
			Utils.executeAsyncTask(postStarred, (Void) null);
	}

	/**
	 * Writes to the preferences URI of the caller-supplied app, where the splash and background
	 * getters read.
	 */
	public void setAppSplashBackgroundPref(Uri appUri, boolean isBackgroundNeeded, boolean isSplashNeeded){
		ContentValues cv = new ContentValues();
		cv.put("app_id", ScheduleContract.Apps.getAppId(appUri));
		cv.put("app_pref_background", isBackgroundNeeded);
		cv.put("app_pref_splash", isSplashNeeded);
		// The app id is parsed from appUri twice: once for the values and once to build the
		// preferences URI.
		ContentProviderUtils.InsertOrUpdateHandler(mActivity,
				ScheduleContract.Apps.buildAppPreferencesUri(ScheduleContract.Apps.getAppId(appUri)), cv);
	}

	public static String getAppidOfItem(Context ctx, String itemId) {
		Uri itemUri = ScheduleContract.Items.buildItemsUri(itemId);
		Cursor c = ctx.getContentResolver().query(itemUri,
				new String[] { "app_id" }, null, null, null);
		// Returns null when the item row does not exist.
		String appId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return appId;
	}

	public static String getSessionId(Context ctx, String appId) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = ctx.getContentResolver().query(appUri,
				new String[] { "app_session_id" }, null, null, null);

		// Returns the stored session id, or null when there is no app row.
		return c.moveToFirst() ? c.getString(0) : null;
	}

	public static String getCartLink(Context ctx, String appId) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = ctx.getContentResolver().query(appUri,
				new String[] { "app_cartlink" }, null, null, null);
		// Returns the stored cart link, or null when there is no app row.
		return c.moveToFirst() ? c.getString(0) : null;
	}

	public static boolean isAppMaterialPrepared(Context context, String splash, String background) {
		// True only when both URLs map, through Utils.getFilePathFromUrl, to local files that
		// exist. If the splash file is missing, the background path is not checked.
		return new File(Utils.getFilePathFromUrl(context, splash)).exists()
				&& new File(Utils.getFilePathFromUrl(context, background)).exists();
	}

	public static boolean isPublicApp(Context ctx, String appId) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = ctx.getContentResolver().query(appUri,
				new String[] { "app_is_public" }, null, null, null);
		// The value is compared as the string "1". A missing app row gives false.
		return c.moveToFirst() ? c.getString(0).equals("1")
				: false;
	}

	public static boolean allowAnonymousComment(Context ctx) {
		// Unlike the other lookups, this uses the current app id from TemplateUtils rather than a
		// parameter.
		String appId = TemplateUtils.getAppId();
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = ctx.getContentResolver().query(appUri,
				new String[] { "app_allow_anonymous" }, null, null,
				null);
		return c.moveToFirst() ? c.getString(0).equals("1")
				: false;
	}

	public static int getFontColor() {
		// Convenience overload that uses the application context and TemplateUtils' current app
		// id.
		return getFontColor(TalvavoApplication.getAppContext(),
				TemplateUtils.getAppId());
	}

	public static int getFontColor(Context ctx, String appId) {
		Uri uri = ScheduleContract.Apps.buildAppLayoutUri(appId);
		Cursor c = ctx.getContentResolver().query(
				uri,
				new String[] { "app_layout_font_color" }, null, null,
				null);
		// White is kept when there is no layout row, or when parsing throws. For example, "ff0000"
		// becomes "#ff0000" (red), while "zzz" or a null value falls back to white.
		int fontColor = Color.parseColor("white");
		if (c.moveToFirst()) {
			String colorString = c.getString(0);
			try {
				// stored colors may come with or without the leading '#'
				if (colorString.startsWith("#")) {
					fontColor = Color.parseColor(colorString);
				} else {
					fontColor = Color.parseColor("#" + colorString);
				}
			} catch (Exception e) {

			}
		}
		c.close();
		return fontColor;

	}

	public static String getPassword(String appId) {
		// Returns null when there is no preferences row.
		return AppHelper.getStringPref(appId, "app_pref_password");
	}

	public static boolean hasSplashScreenShown(Context ctx, String appId) {
		// A missing preferences row reads as 0, so it counts as not shown.
		return getIntPref(appId, "app_pref_splash_is_shown")==1? true: false;
	}

	public static void setSplashScreenShown(String appId, boolean onOff) {
		setPreferences(appId, onOff, "app_pref_splash_is_shown");
	}
	
	public static boolean getSplashPref(Context ctx, String appId){
		return getIntPref(appId, "app_pref_splash")==1? true: false;
	}

	public static void setSplashPref(Context ctx, String appId, boolean onOff){
		setPreferences(appId, onOff, "app_pref_splash");
	}

	/**
	 * The new splash URL is written to the layout row, then the init timestamp is reset, then the
	 * splash is marked as shown.
	 */
	public static void updateSplash(Context context, String appId, String splashUrl) {
		Uri uri = ScheduleContract.Apps.buildAppLayoutUri(appId);
		ContentValues cv = new ContentValues();
		cv.put("app_layout_splash", splashUrl);
		cv.put("app_id", appId);
		ContentProviderUtils.InsertOrUpdateHandler(context, uri, cv);

		// -1 is also what getInitProcessTimestamp returns when there is no preferences row, so
		// after this call the timestamp reads as unset.
		AppHelper.updateInitProcessTimestamp(context, appId, -1);
		setSplashScreenShown(appId, true);
	}

	public static void setBackgroundPref(Context ctx, String appId, boolean onOff) {
		setPreferences(appId, onOff, "app_pref_background");
	}

	/**
	 * Same flow as updateSplash, but it leaves the splash-shown flag untouched.
	 */
	public static void updateBackground(Context context, String appId, String backgroundUrl) {
		Uri uri = ScheduleContract.Apps.buildAppLayoutUri(appId);
		ContentValues cv = new ContentValues();
		cv.put("app_layout_background", backgroundUrl);
		cv.put("app_id", appId);
		ContentProviderUtils.InsertOrUpdateHandler(context, uri, cv);

		AppHelper.updateInitProcessTimestamp(context, appId, -1);
	}

	public static void updatePrivacy(Context context, String appId, boolean isPublic) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		ContentValues cv = new ContentValues();
		// Stored as the string "1" or "0", which matches the string comparison in isPublicApp.
		cv.put("app_is_public", (isPublic == true ? "1" : "0"));
		cv.put("app_id", appId);
		ContentProviderUtils.InsertOrUpdateHandler(context, appUri, cv);

		AppHelper.updateInitProcessTimestamp(context, appId, -1);
	}

	public static void updatePassword(Context context, String appId, String password) {

		// The password is stored as a plain string column in the preferences row.
		setPreferences(appId, password, "app_pref_password");

		AppHelper.updateInitProcessTimestamp(context, appId, -1);

	}

	/**
	 * Every call in this class passes -1.
	 */
	public static void updateInitProcessTimestamp(Context context, String appId, long timeMillis) {
		setPreferences(appId, timeMillis, "app_pref_init_timestamp");
	}

	public static long getInitProcessTimestamp(Context ctx, String appId) {
		long time;
		Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);
		Cursor c = ctx.getContentResolver().query(uri,
				new String[] { "app_pref_init_timestamp" }, null, null, null);
		// Returns the stored value, or -1 when there is no preferences row. The cursor is closed
		// on both branches.
		if (c.moveToFirst()) {
			time = c.getLong(0);
			c.close();
		} else {
			c.close();
			time = -1;
		}

		return time;
	}

	public static void initAppPreferences(Context context, String appId) {
		// Only resets the init timestamp to -1; no other preference is initialised here.
		updateInitProcessTimestamp(context, appId, -1);
	}

	public static void updateAppLayout(Context context, String appId) {
		// Like initAppPreferences, this only resets the init timestamp.
		updateInitProcessTimestamp(context, appId, -1);
	}

	public static String getClinicCid(Context ctx, String appId) {
		return AppHelper.getStringPref(appId, "clinic_patient_id");
	}

	public static boolean isClinicDoctor(Context ctx, String appId) {
		// A doctor only when clinic_is_doctor is exactly 1.
		return AppHelper.getIntPref(appId, "clinic_is_doctor")==1 ? true : false;
	}

	public static boolean isClinicPatient(Context ctx, String appId) {
		// The complement of isClinicDoctor, so a missing preferences row (which reads as 0) counts
		// as a patient.
		return !AppHelper.isClinicDoctor(ctx, appId);
	}

	public static String getLastSyncDateString(String appId){
		// An unknown sync time of 0 formats as the epoch instant in the device time zone.
		Date date = new Date(getLastSyncMillis(appId));
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.TAIWAN);
	    return sDateFormat.format(date);
	}
	/**
	 * 
	 * @param appId
	 * @return date in millis, 0 if unknown
	 */
	public static long getLastSyncMillis(String appId){
		
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		// The "updated" column is read as text holding epoch milliseconds.
		Cursor c = TalvavoApplication.getAppContext().getContentResolver().query(appUri, new String[]{"updated"}, null, null, null);
		String timeString = c.moveToFirst()? c.getString(0): null;
		long dateMillis = 0;
		try {
			// Long.valueOf throws on null or non-numeric text, and the catch turns both a missing
			// row and bad text into 0.
			dateMillis = Long.valueOf(timeString);
		} catch(Exception e) {
			dateMillis = 0;
		}
		return dateMillis;
	}

	/**
	 * 
	 * @param appId
	 * @return true if we have such app info in our db
	 */
	public static boolean hasAppInfo(String appId) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = TalvavoApplication
				.getAppContext()
				.getContentResolver()
				.query(appUri, new String[] { "_id" }, null, null, null);
		 // True only for exactly one row. Zero rows or several matching rows both give false.
		 return c.getCount() == 1;
	}

	/**
	 * 
	 * @param appId
	 * @return null if does not exist or no name
	 */
	public static String getAppName(String appId) {
		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = TalvavoApplication
				.getAppContext()
				.getContentResolver()
				.query(appUri, new String[] { "app_name" }, null, null, null);
		String name = null;
		// The name stays null when there is no app row.
		if(c.moveToFirst()){
			name = c.getString(0);
			c.close();
		}
		return name;
	}



	/**
	 * 
	 * @param appId
	 * @return version code
	 */
	public static int getVersion(String appId) {

		Uri appUri = ScheduleContract.Apps.buildAppUri(appId);
		Cursor c = TalvavoApplication
				.getAppContext()
				.getContentResolver()
				.query(appUri, new String[] { "app_version" }, null, null, null);
		int version = 0;
		// The version stays 0 when there is no app row.
		if (c.moveToFirst()) {
			version = c.getInt(0);
			c.close();
		}
		return version;
	}
	
	
	/**
	 * Queries the app's preferences row with the given columns using the application context. The
	 * caller must close the returned cursor.
	 */
	public static Cursor getPreferences(String appId, String[] columns) {
		Context ctx = TalvavoApplication.getAppContext();
		Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);

		return ctx.getContentResolver().query(
				uri,
				columns, null, null, null);
		
	}

	private static String getStringPref(String appId, String columnPrefKey) {
		Cursor c = AppHelper.getPreferences(appId,
				new String[] { columnPrefKey });
		String string;
		// Returns null when there is no preferences row. A null column value is also returned as
		// null.
		if (c.moveToFirst()) {
			string = c.getString(0);
		} else {
			string = null;
		}
		c.close();
		return string;
	}

	private static int getIntPref(String appId, String columnPrefKey){
		// Starts at 0, so a missing row reads as false in every boolean getter.
		int onOff = 0;
		Cursor c = AppHelper.getPreferences(appId,
				new String[] { columnPrefKey });
		if (c.moveToFirst()) {
			onOff = c.getInt(0);
		}
		c.close();
		return onOff;
	}

	private static void setPreferences(String appId, boolean onOff, String columnPrefKey) {
		Context ctx = TalvavoApplication.getAppContext();
		Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);

		ContentValues cv = new ContentValues();
		// The boolean is stored as 1/0 so that getIntPref can read it back. The app_id is included
		// so an insert creates a keyed row.
		cv.put(columnPrefKey, onOff == true ? 1 : 0);
		cv.put("app_id", appId);
		ContentProviderUtils.InsertOrUpdateHandler(ctx, uri, cv);
	}

	/**
	 * String overload used for the password and sound preferences.
	 */
	private static void setPreferences(String appId, String string, String columnPrefKey) {
		Context ctx = TalvavoApplication.getAppContext();
		Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);
		ContentValues cv = new ContentValues();
		cv.put(columnPrefKey, string);
		cv.put("app_id", appId);

		ContentProviderUtils.InsertOrUpdateHandler(ctx, uri, cv);
	}

	/**
	 * Long overload used for the init timestamp.
	 */
	private static void setPreferences(String appId, long value,
			String columnPrefKey) {
		Context ctx = TalvavoApplication.getAppContext();
		Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);
		ContentValues cv = new ContentValues();
		cv.put(columnPrefKey, value);
		cv.put("app_id", appId);

		ContentProviderUtils.InsertOrUpdateHandler(ctx, uri, cv);
	}


	public static void setNotifyTogglePref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify");
	}

	public static boolean getNotifyReceivePref(String appId){
		return getIntPref(appId, "app_pref_notify")==1? true: false;
	}

	public static String getSoundPref(String appId){
		String pref = getStringPref(appId, "app_pref_sound");
		if(pref == null){
			// Falls back to the system default notification sound URI, as a string, when nothing
			// is stored.
			pref = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		}
		
		return pref;
	}

	public static boolean getNotifyNewsPref(String appId){
		return getIntPref(appId, "app_pref_notify_news")==1? true: false;
	}

	public static boolean getNotifyItemsPref(String appId){
		return getIntPref(appId, "app_pref_notify_items")==1? true: false;
	}

	public static boolean getNotifyAboutsPref(String appId){
		return getIntPref(appId, "app_pref_notify_abouts")==1? true: false;
	}

	public static boolean getNotifyWallpostPref(String appId){
		return getIntPref(appId, "app_pref_notify_wallpost")==1? true: false;
	}

	public static boolean getNotifyChatroomPref(String appId){
		return getIntPref(appId, "app_pref_notify_chatroom")==1? true: false;
	}

	public static void setNotifyNewsPref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify_news");
	}

	public static void setNotifyItemsPref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify_items");
	}

	public static void setNotifyAboutsPref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify_abouts");
	}

	public static void setNotifyWallpostPref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify_wallpost");
	}

	public static void setNotifyChatroomPref(String appId, Boolean bool){
		setPreferences(appId, bool.booleanValue(), "app_pref_notify_chatroom");
	}

	public static void setSoundPref(String appId, Uri sound){
		// Stored as the URI's string form, which getSoundPref returns unchanged.
		setPreferences(appId, sound.toString(), "app_pref_sound");
	}

	public static String getIconResizedUrl(String appId) {
		Context appContext = TalvavoApplication.getAppContext();
		// The icon is resized to a square whose width and height are both the items_image_size
		// dimension in pixels.
		final int sizeIcon = appContext.getResources().getDimensionPixelSize(R.dimen.items_image_size);
		String originalIconUrl = TemplateUtils.getAppIcon(appContext, appId);
		String iconString = Utils.getResizedImageUrl(originalIconUrl, sizeIcon, sizeIcon, true);	
		return iconString;
	}

	public static Cursor getLayoutComponent(String appId, String layoutKey){
		Context ctx = TalvavoApplication.getAppContext();
		Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(appId);
		
		// Selects layout component rows whose layout_component_id equals the given key. Callers
		// pass LayoutType enum names. The caller must close the returned cursor.
		return ctx.getContentResolver().query(uri, new String[]{"layout_component_lid"}, "layout_component_id=?", new String[]{layoutKey}, null);
	}

	public static boolean hasNewsTab(String appId){
		Cursor c = getLayoutComponent(appId, LayoutType.NEWS.name());

		// True when at least one matching component row exists.
		boolean hasTab = c.moveToFirst();
		c.close();
		return hasTab;
	}

	public static boolean hasItemsTab(String appId){
		// The items tab counts any of six layout types. All six queries run before the check, and
		// each cursor is closed afterwards.
		Cursor c1 = getLayoutComponent(appId, LayoutType.ITEMS.name());
		Cursor c2 = getLayoutComponent(appId, LayoutType.ITEMS_GROUPBUY.name());
		Cursor c3 = getLayoutComponent(appId, LayoutType.ITEMS_PROMOTE.name());
		Cursor c4 = getLayoutComponent(appId, LayoutType.ITEMS_TIMER.name());
		Cursor c5 = getLayoutComponent(appId, LayoutType.INFO.name());
		Cursor c6 = getLayoutComponent(appId, LayoutType.GRID.name());
		// The || short-circuit skips only the later moveToFirst calls, not the queries already
		// made.
		boolean hasTab = c1.moveToFirst() || c2.moveToFirst() || c3.moveToFirst() || c4.moveToFirst() || c5.moveToFirst() || c6.moveToFirst();
		c1.close();
		c2.close();
		c3.close();
		c4.close();
		c5.close();
		c6.close();
		return hasTab;
	}

	public static boolean hasAboutsTab(String appId){
		Cursor c = getLayoutComponent(appId, LayoutType.ABOUT.name());
		boolean hasTab = c.moveToFirst();
		c.close();
		return hasTab;
	}

	public static boolean hasChatroomTab(String appId){
		// A chatroom tab exists when either a QNA or a QNA_LIST component is present.
		Cursor c1 = getLayoutComponent(appId, LayoutType.QNA.name());
		Cursor c2 = getLayoutComponent(appId, LayoutType.QNA_LIST.name());
		boolean hasTab = c1.moveToFirst() || c2.moveToFirst() ;
		c1.close();
		c2.close();
		return hasTab;
	}

	public static boolean hasWallpostTab(String appId){
		// True when at least one WALLPOST component row exists for the app.
		Cursor c = getLayoutComponent(appId, LayoutType.WALLPOST.name());
		boolean hasTab = c.moveToFirst();
		c.close();
		return hasTab;
	}

}
