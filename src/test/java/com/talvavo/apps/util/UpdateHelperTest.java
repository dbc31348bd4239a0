/*
 * Follows a self-update from end to end. A pushed UPDATE message posts a notification under
 * NotifyCode.VERSION_UPDATE's index, and the notification's saved intent opens UpdateActivity.
 * Setting that activity up queues a download request, which the test reads back through the id
 * kept in shared preferences.
 */
package com.talvavo.apps.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.ui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Self-update: an UPDATE push offers the new version; its notification has the download manager
 * fetch the APK, whose finished download opens the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {

    @Test
    public void updatePushOffersTheNewVersionAndItsTapDownloadsTheApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(context, appId);

        GCMIntentServiceTest.push(context, appId, "UPDATE", "", "");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification offer = shadowOf(nm).getNotification(NotifyCode.VERSION_UPDATE.index);
        // The shadow returns the intent saved in the notification's PendingIntent, which is what a
        // tap would start.
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(UpdateActivity.class, tap).setup();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found through the download id stored under PREF_UPDATE_DOWNLOAD_ID, so
        // the activity must have saved it by the time setup() returns.
        DownloadManager.Request request = shadowOf(dm).getRequest(
                SharedPrefUtils.getLong(ShareUtils.ShareItems.PREF_UPDATE_DOWNLOAD_ID));
        // The APK address ends with this app's own id.
        assertEquals("https://api.example/m3/apk.php?clientKey=YOUR_CLIENT_KEY&id=" + appId,
                shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType().toString());
        // With this visibility, the system's download notification stays after the download
        // completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
    }
}
