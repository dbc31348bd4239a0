/*
 * Sends a feedback form with one attached picture in the background and shows a notification while
 * it is sent. onCreate checks connectivity once and fetches the notification manager only when a
 * network is up. onHandleIntent reads the picture path and two parallel key/value arrays from the
 * intent's extras into fields, then calls doFileUpload, which depends on selectedImagePath already
 * being set. doFileUpload posts through UploadIntentService.PostFormCompat and turns the reply
 * into a Response status, which onHandleIntent uses to either show an offline toast or clear the
 * notification.
 */
package com.talvavo.apps.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talvavo.app.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import ly.network.entities.Response;

public class FeedbackIntentService extends IntentService{
	/**
	 * Created when the field is initialised, with the service as its context, and reused by every
	 * showNotification call.
	 */
	private NotificationCompat.Builder notbuild = new NotificationCompat.Builder(this);
	private static final String tag = FeedbackIntentService.class.getSimpleName();
	private NotificationManager nm;
	/**
	 * The same id is used to post and to cancel, so the cancel in onHandleIntent removes exactly
	 * the notification posted in showNotification.
	 */
	private static final int NOTIFY_UPLOAD_IMG = 1133;
	/**
	 * Status meaning the server gave no reply; doFileUpload sets it and onHandleIntent tests for
	 * it.
	 */
	private static final String FLAG_OFFLINE = "-1";
	private String selectedImagePath;
	/**
	 * Parallel to values: key i is sent with value i as one form field.
	 */
	private String[] keys;
	private String[] values;

	/**
	 * Relies on nm from onCreate, which is assigned only when a network was connected at creation;
	 * auto-cancel removes the notification when it is tapped.
	 */
	private void showNotification() {
		Notification n = notbuild
				.setContentIntent(PendingIntent.getActivity(this, 8, new Intent(), 0))
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_feedback_sending)
				.setContentTitle(TemplateUtils.getAppName(this))
				.setContentText(getString(R.string.sending_feeback))
				.setTicker(getString(R.string.sending_feeback))
				.getNotification();
		nm.notify(NOTIFY_UPLOAD_IMG, n);
	}
	public FeedbackIntentService() {
		super("UploadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showNotification();
		Bundle bundle = intent.getExtras();
		selectedImagePath = bundle.getString("wallpost.picture.path.string");
		keys = bundle.getStringArray("com.talvavo.mapp.shop.KEY_POST");
		values = bundle.getStringArray("com.talvavo.mapp.shop.VALUE_POST");
		Response res = doFileUpload("http://www.app-host.example/snake/sendfeedback.php", keys, values);

		// An offline reply leaves the notification in place; any other status except "ERROR"
		// cancels it, and doFileUpload only ever produces "-1" or "OK".
		if(FLAG_OFFLINE.equals(res.status)){			
			Toast.makeText(this, R.string.offline, Toast.LENGTH_SHORT).show();
		} else if (!"ERROR".equals(res.status)) {
			//"upload feedback with picture successfully"
			nm.cancel(NOTIFY_UPLOAD_IMG);
		}
	}

	private Response doFileUpload(String url, String[] key, String[] value) {
		// A single form field name paired with a single file; PostFormCompat gets these two arrays
		// in parallel.
		String[] fileItem = {"upload"};
		File [] file = {new File(selectedImagePath)};
		String serResponse = UploadIntentService.PostFormCompat("http://www.app-host.example/snake/sendfeedback.php", key, value, fileItem, file, this);
		Response res;
		// Any non-null server reply counts as success; its content is not inspected.
		if(serResponse==null){
			res = new Response();
			res.status = FLAG_OFFLINE;
		} else {
			res = new Response();
			res.status = "OK";
		}
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(!Utils.isNetworkConnected(this)){
			Toast.makeText(this, R.string.offline, Toast.LENGTH_SHORT).show();
			this.onDestroy();
		} else { // has connection
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Toast.makeText(this, R.string.feedback_success, Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes one text part: its headers, a blank line, the value, then CRLF and the next boundary
	 * delimiter, so the caller must write the opening boundary before the first part. Example: key
	 * "msg", value "hi", boundary "b" gives the headers, then "hi\r\n--b\r\n".
	 */
	public void addPart(DataOutputStream outputStream, String boundy, String key, String value) {
		try {
			outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes());
			outputStream.write("Content-Type: text/plain; charset=UTF-8\r\n".getBytes());
			outputStream.write("Content-Transfer-Encoding: 8bit\r\n\r\n"
					.getBytes());
			outputStream.write(value.getBytes());
			outputStream.write(("\r\n" + "--" + boundy + "\r\n").getBytes());
		} catch (IOException e) {}
	}

}
