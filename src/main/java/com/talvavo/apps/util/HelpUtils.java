/*
 * Static helpers shared across the UI. They keep tutorial flags and a single draft message in
 * preferences, open compose screens for different share channels, and show dialogs. They also
 * build timestamped media file names, compress images and hand them to UploadIntentService,
 * resolve URIs to file paths, request syncs, launch in-app URIs or the web activity, and send
 * analytics events. The image helpers form a chain: a bitmap is decoded, written by
 * writeBitmapToFile into a fresh name from getTemporaryMediaFile, and that path is put into an
 * UploadIntentService intent together with an UploadAction code. The class keeps no state of its
 * own.
 */
package com.talvavo.apps.util;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavo.app.R;
import com.talvavo.apps.io.model.ExternalUrl;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.EmotionActivity;
import com.talvavo.apps.ui.ItemsInfoHelperFragment;
import com.talvavo.apps.ui.OkCancelDialog;
import com.talvavo.apps.ui.ShareIntentActivity;
import com.talvavo.apps.ui.ShareIntentFragment;
import com.talvavo.apps.ui.WebActivity;
import com.talvavo.gallery.photoeditor.BitmapUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.network.entities.UploadAction;

public class HelpUtils {
	private static final String tag = HelpUtils.class.getSimpleName();

	/**
	 * Looks up "seen_tutorial_" plus key in the default preferences, the same key setSeenTutorial
	 * writes; it returns false until that write has run.
	 */
	public static boolean hasSeenTutorial(Context context, String key){
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final String PREF_SEEN_TUTORIAL = "seen_tutorial_";
		return sp.getBoolean(PREF_SEEN_TUTORIAL+key, false);
	}
	public static void setSeenTutorial(final Context context, final String key){
		// The commit runs on a background thread, so a hasSeenTutorial call made before the task
		// has run still returns false.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				final String PREF_SEEN_TUTORIAL = "seen_tutorial_";
				sp.edit().putBoolean(PREF_SEEN_TUTORIAL+key, true).commit();
				return null;
			}
		}.execute();
	}

	public static String getDownloadsDir(Context ctx) {
		// Only builds the path string; the directory is neither checked nor created here.
		String ext = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
		return ext;
	}

	/**
	 * Every new*Dialog helper comes through here: the bundle carries the ShareChannel under
	 * "wallpost.share.CHANNEL" and optional prefilled text.
	 */
	private static void showComposeDialog(Context context, Bundle bundle) {
		Intent ix = new Intent();
		ix.putExtras(bundle);
		ix.setClass(context, ShareIntentActivity.class);
		context.startActivity(ix);
	}

	/**
	 * Null or empty text is left out of the bundle, so the compose screen opens with nothing
	 * prefilled.
	 */
	public static void newChatDialog(Context context, String text, String layoutId, String cid){
		Bundle b = new Bundle();
		ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newChatroom(cid, layoutId);
		b.putSerializable("wallpost.share.CHANNEL", ch);
		if(!TextUtils.isEmpty(text)) {
			b.putString(Intent.EXTRA_TEXT, text);
		}
		showComposeDialog(context, b);
	}

	/**
	 * Same bundle shape as newChatDialog, but the channel is built as an admin chatroom.
	 */
	public static void newAdminChatDialog(Context context, String text, String layoutId, String cid){
		Bundle b = new Bundle();
		ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newAdminChatroom(cid, layoutId);
		b.putSerializable("wallpost.share.CHANNEL", ch);
		if(!TextUtils.isEmpty(text)) {
			b.putString(Intent.EXTRA_TEXT, text);
		}
		showComposeDialog(context, b);
	}

	public static void newClinicChatDialog(Context context, String text, String channelId){
		Bundle b = new Bundle();
		ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newClinicChatroom(channelId);
		b.putSerializable("wallpost.share.CHANNEL", ch);
		if(!TextUtils.isEmpty(text)) {
			b.putString(Intent.EXTRA_TEXT, text);
		}
		showComposeDialog(context, b);
	}

	public static void newWallpostDialog(Context context, String text, String channelId){
		Bundle b = new Bundle();
		ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newWallpost(channelId);
		b.putSerializable("wallpost.share.CHANNEL", ch);
		if(!TextUtils.isEmpty(text)) {
			b.putString(Intent.EXTRA_TEXT, text);
		}
		showComposeDialog(context, b);
	}

	public static void newItemCommentsDialog(Context context, String text, String channelId){
		Bundle b = new Bundle();
		ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newItemComments(channelId);
		b.putSerializable("wallpost.share.CHANNEL", ch);
		if(!TextUtils.isEmpty(text)) {
			b.putString(Intent.EXTRA_TEXT, text);
		}
		showComposeDialog(context, b);
	}

	/**
	 * Resolves the title and description resource ids to strings, then delegates.
	 */
	public static void showConfirmDialog(FragmentActivity context, int resTitle, int resDesc, int resOk, int resCancel) {
		showConfirmDialog(context, context.getString(resTitle), context.getString(resDesc), resOk, resCancel);
	}

	/**
	 * Any dialog already under "dialog_comfirm" is removed in the same transaction, so at most one
	 * is shown; addToBackStack lets Back pop it, and show(ft, tag) commits the transaction.
	 */
	public static void showConfirmDialog(FragmentActivity context, String title, String desc, int resOk, int resCancel) {
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog_comfirm");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		OkCancelDialog.newInstance(title, desc, resOk, resCancel).show(ft, "dialog_comfirm");
	}

	public static void showEmotion(FragmentActivity context){
		// A negative request code makes startActivityForResult deliver no result, like
		// startActivity.
		showEmotion(context, -1);
	}
	public static void showEmotion(FragmentActivity context, int requestCode) {
		Intent ix = new Intent();
		ix.setClass(context, EmotionActivity.class);
		context.startActivityForResult(ix, requestCode);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network at all yields false.
		return activeNetInfo != null ? activeNetInfo.isConnected() : false;
	}

	/**
	 * One fixed key holds the draft, so saving a new draft replaces the previous one.
	 */
	public static void saveDraftMessage(Context ctx, String msg) {
		SharePref.save(ctx, "wallpost.unsend.message", msg);
	}

	public static String restoreDraftMessage(Context context) {
		return SharePref.load(context, "wallpost.unsend.message");
	}

	public static void clearDraftMessage(Context context) {
		SharePref.delete(context, "wallpost.unsend.message");
	}

	public static Uri getTemporaryMediaFileUri(Context context, int type) {
		return Uri.fromFile(getTemporaryMediaFile(context, type));
	}
	/**
	 * Returns only a name and does not create the file. Type 2 gives "IMG_<stamp>.jpg" and type 4
	 * gives "VID_<stamp>.mp4", where the stamp uses "yyyyMMdd_HHmmss" with one-second resolution.
	 * Any other type, or a cache directory that cannot be created, gives null.
	 */
	public static File getTemporaryMediaFile(Context context, int type) {
		File mediaStorageDir = Utils.getCacheDir(context);
		if((!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())) {
			return null;
		}
		File mediaFile = null;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == 4) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}
		return mediaFile;
	}
	/**
	 * Like getTemporaryMediaFile but under the public pictures directory, and the directory is not
	 * checked or created.
	 */
	public static File getPictureFile(Context context, int type) {
		File mediaStorageDir = Utils.getPublicPicturesDir(context);
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if(type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}else if(type == 4) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		}else {
			return null;
		}
		return mediaFile;
	}

	public static void compressAndUpdateAvatar(Activity ctx, String pathPhoto) {
		// Decodes with a requested size of 1024 by 1024, then writes PNG, where the quality value
		// of 100 is ignored because PNG is lossless.
		Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(pathPhoto, 1024, 1024);
		if(bm == null) {
			Toast.makeText(ctx, R.string.description_picasa_avatar, Toast.LENGTH_SHORT).show();
			return;
		}

		String filename = writeBitmapToFile(ctx, bm, Bitmap.CompressFormat.PNG, 100);

		// the temporary avatar file is no longer needed once compressed
		if(pathPhoto.equals(HelpUtils.getRealPathFromURI(ctx, getTemporaryAvatarUri(ctx)))) {
			// getTemporaryAvatarUri is a file URI, so getRealPathFromURI gives its plain path;
			// only the shared AVATAR.jpg source is deleted, and other picked photos are kept.
			new File(pathPhoto).delete();
		}
		// The upload service receives the compressed copy's path and the GENERAL_AVATAR action
		// code.
		Intent ix = new Intent(ctx, UploadIntentService.class);
		ix.putExtra("wallpost.picture.path.string", filename);
		ix.putExtra("some.action.code.pass.to.command.task",
				UploadAction.GENERAL_AVATAR.index);
		ctx.startService(ix);
	}

	public static void compressAndSendImageWallpost(Context ctx, String pathPhoto) {
		String filename = compressImage(ctx, pathPhoto);
		// When decoding or writing failed, compressImage returns null and no upload is started.
		if(!TextUtils.isEmpty(filename)) {
			Intent ix = new Intent(ctx, UploadIntentService.class);
			ix.putExtra("wallpost.picture.path.string", filename);
			ix.putExtra("some.action.code.pass.to.command.task",
					UploadAction.WALLPOST_PIC.index);
			ctx.startService(ix);
		}
	}

	public static void compressAndSendImageChatroom(Context ctx, String pathPhoto,
			String appId, String channelId, String channelName) {
		String filename = compressImage(ctx, pathPhoto);
		if(!TextUtils.isEmpty(filename)) {
			Intent ix = new Intent(ctx, UploadIntentService.class);
			ix.putExtra("wallpost.picture.path.string", filename);
			ix.putExtra("some.action.code.pass.to.command.task",
					UploadAction.CHATROOM_PIC.index);
			// channelId is put under the LAYOUT_ID key and channelName under the CID key.
			ix.putExtra("this.app.id", appId);
			ix.putExtra("com.talvavo.mapp.LAYOUT_ID", channelId);
			ix.putExtra("com.talvavo.mapp.CID", channelName);
			ctx.startService(ix);
		}
	}

	/**
	 * Returns the path of a JPEG copy written at quality 100, or null if the source cannot be
	 * decoded.
	 */
	private static String compressImage(Context ctx, String pathPhoto) {
		Bitmap bm = BitmapUtils.decodeMaxSampledBitmapFromFile(pathPhoto);
		if (bm == null) {
			return null;
		}
		return writeBitmapToFile(ctx, bm, Bitmap.CompressFormat.JPEG, 100);
	}

	public static String writeBitmapToFile(Context ctx, Bitmap bm) {
		return writeBitmapToFile(ctx, bm, Bitmap.CompressFormat.JPEG, 100);
	}

	/**
	 * Returns the absolute path of the written file, or null after an interruption or an I/O
	 * error.
	 */
	public static String writeBitmapToFile(Context ctx, Bitmap bm, Bitmap.CompressFormat format, int quality) {
		File filename = null;
		OutputStream fOut = null;
		try {
			// file names carry a per-second time stamp, so wait until a new one is free
			do {
				// The sleep comes first, so every call takes at least a second even when the first
				// name is free; this keeps two calls within one second from getting the same name.
				Thread.sleep(1000);
				filename = getTemporaryMediaFile(ctx, 2);
			} while (filename.exists());

			fOut = new FileOutputStream(filename);

			bm.compress(format, quality, fOut);
			fOut.close();
			return filename.getAbsolutePath();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Content URIs are resolved through the "_data" column of the first row, giving "unknown" if
	 * there are no rows. File URIs give their path, and any other scheme gives "unknown_" plus the
	 * last path segment. Example: the URI from getTemporaryAvatarUri returns its path ending in
	 * "Download/AVATAR.jpg".
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String filePath;
		Uri fileUri = contentUri;
		if(contentUri.getScheme().toString().compareTo("content")==0)      {
			final Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
			if (cursor.moveToFirst())      {
				int column_index = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				filePath = cursor.getString(column_index);
			}else
				filePath = "unknown";
			cursor.close();
		}      else if(contentUri.getScheme().compareTo("file")==0)      {
			filePath = contentUri.getPath();
		}      else      {
			filePath = "unknown_"+fileUri.getLastPathSegment().toString();
		}
		return filePath;
	}

	/**
	 * The name is always AVATAR.jpg under Downloads, so each capture overwrites the last; the
	 * result is null only if the directory is missing and cannot be created.
	 */
	public static Uri getTemporaryAvatarUri(Context ctx) {
		final File path = new File(Environment.getExternalStorageDirectory().getPath()+
				File.separator + Environment.DIRECTORY_DOWNLOADS);
		if ((!path.exists() && !path.mkdirs())) {
			return null;
		} else {
			File mediaFile= new File(path.getPath() + File.separator + "AVATAR.jpg");
			return Uri.fromFile(mediaFile);
		}
	}

	public static void ignoreVersion(final Context context, final int version) {
		// loadVersion reads this back through SharePref.getLong and narrows the result to int.
		SharePref.save(context, "com.talvavo.mapp.VERSION", version);
	}

	public static int loadVersion(final Context context) {
		return (int) SharePref.getLong(context, "com.talvavo.mapp.VERSION");
	}

	/**
	 * Requests a manual sync for the stored account, which bypasses the usual sync settings and
	 * backoff; nothing happens on Google TV or when no account is chosen.
	 */
	public static void triggerRefresh(Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		if(!UIUtils.isGoogleTV(ctx)) {
			String chosenAccount = AccountUtils.getTalvavoAccount(ctx);
			if(!TextUtils.isEmpty(chosenAccount)) {
				Account account = new Account(
						chosenAccount, ctx.getString(R.string.account_type));
				ContentResolver.requestSync(account, ScheduleContract.CONTENT_AUTHORITY, bundle);
			}
		}
	}

	public static void startUriActivity(Context ctx, Uri url, String extra) {
		startUriActivity(ctx, url, extra, -1);
	}

	public static void showGsfNotSupport(final Activity ctx) {
		// The dialog cannot be cancelled: Exit finishes the activity, while the force-run button
		// has no listener, so it only closes the dialog and the activity keeps running.
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.cannot_continue)
		.setMessage(R.string.no_support_gsf)
		.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ctx.finish();
			}
		})
		.setCancelable(false)
		.setNegativeButton(R.string.force_run, null)
		.create()
		.show();
		return;
	}


	public static View buildExternalLink(final Activity context,
			final Uri uri,
			final ExternalUrl url) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View button = inflater.inflate(R.layout.merge_external_link, null);
		final TextView tvUrl = (TextView) button.findViewById(R.id.tv_link);
		tvUrl.setText(url.text);
		// With no URL the row is disabled and tvUrl gets no click listener.
		if(TextUtils.isEmpty(url.url)){
			button.setEnabled(false);
		}else{
			tvUrl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent();
					if(!url.url.startsWith("http://")&&!url.url.startsWith("https://")){
						// Writes the prefix back into the shared ExternalUrl, so later clicks and
						// other users of that object see the prefixed URL.
						url.url = "http://" + url.url;
					}
					// YouTube links go to an external viewer, others to the in-app browser
					if(url.url.matches("http[s]?:\\/\\/(w{3})?m?\\.youtube\\.com\\/.*") ||
							url.url.matches("http[s]?:\\/\\/youtu\\.be\\/.*")) {
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url.url));
					}else{
						intent.putExtra("items.id.from.items.fragment", url.url);
						intent.putExtra(Intent.EXTRA_TITLE, url.text);
						intent.setData(uri);
						intent.setClass(context, WebActivity.class);
					}
					context.startActivity(intent);
					context.overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
					// Logs the click under the type of the URI's app, with the item id in the
					// action name.
					HelpUtils.trackEvent(ItemHelper.getAppId(context, uri), "Click", "Hyperlink_" + 
							ScheduleContract.Apps.getItemId(uri));
				}
			});
		}
		return button;
	}

	public static void startUriActivity(final Context ctx, Uri url) {
		startUriActivity(ctx, url, null, -1);
	}

	/**
	 * Restricting the intent to this package means only this app's own activities can handle the
	 * URI; action_from_where travels as an int extra, and -1 is the default passed by the shorter
	 * overloads.
	 */
	public static void startUriActivity(final Context ctx,
			Uri url, String extra, int action_from_where) {
		Intent intent = new Intent();
		intent.setPackage(ctx.getPackageName());
		intent.setData(url);
		intent.putExtra("com.talvavo.app.ACTIVITY_ACTION", action_from_where);
		if(extra!=null)
			intent.putExtra(Intent.EXTRA_TITLE, extra);
		ctx.startActivity(intent);
	}

	public static void startAppWithAid(final Context ctx, String aid) {
		// An app with no type id is opened through its content URI; otherwise its home intent is
		// started.
		final String itemTypeId = TemplateUtils.getAppType(aid);
		if(TextUtils.isEmpty(itemTypeId)) {
			final Uri uri = ScheduleContract.Apps.buildAppUri(aid);
			HelpUtils.startUriActivity(ctx, uri);
		} else {
			ctx.startActivity(AppHelper.getHomeIntent(ctx, aid));
		}
	}

	public static void reloadItemInfo(final FragmentActivity ctx, Uri uri){
		final FragmentManager fm = ctx.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// drop any previous loader fragment before adding a new one
		Fragment prev = fm.findFragmentByTag("non_ui_item_loader");
		if (prev != null) {
			ft.remove(prev);
		}
		// Removing the previous "non_ui_item_loader" in the same transaction means at most one
		// loader fragment exists at a time.
		ft.add(ItemsInfoHelperFragment.newFromItemUri(uri), "non_ui_item_loader").commit();
	}

	public static void startWebBrowserInsideActivity(Activity ctx, Uri uri, String url, String title){
		final Intent intent = new Intent();
		intent.putExtra("items.id.from.items.fragment",
				(!(url.startsWith("http://") || url.startsWith("https://")))? "http://"+ url : url);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.setData(uri);
		intent.setClass(ctx, WebActivity.class);
		ctx.startActivity(intent);
		ctx.overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
	}

	public static void fireTrackerActionItem(Context ctx, String title) {
	}

	public static void trackActionItem(String append, String element) {
		HelpUtils.trackEvent(append, "action item", element);
	}
	/**
	 * With EasyTracker's sendEvent(category, action, label, value), dimension1 becomes the
	 * category, eventCategory the action and action the label. A null append yields the category
	 * "Main"; otherwise the app type of append is used.
	 */
	public static void trackEvent(String append, String eventCategory, String action) {
		EasyTracker.getInstance();
		final Tracker easyTracker = EasyTracker.getTracker();
		if(easyTracker!=null){
			String dimension1 = "Main";
			if(append!=null)
				dimension1 = TemplateUtils.getAppType(append);
			easyTracker.sendEvent(dimension1, eventCategory, action, null);
		}
	}
	public static void trackView(String name){
		// Does nothing when no tracker is available.
		final Tracker easyTracker = EasyTracker.getTracker();
		if(easyTracker!=null){
			easyTracker.sendView(name);
		}
	}

	public static void tryRefreshFragment(final Context context) {
		// Sent through LocalBroadcastManager, so only receivers registered in this process for
		// "intent.action.REFRESH" get it.
		final Intent refreshIntent = new Intent("intent.action.REFRESH");
		LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
	}
}
