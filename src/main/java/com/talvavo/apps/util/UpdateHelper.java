/*
 * Holds whether an update is pending, in memory and in shared preferences, and acts only when that
 * value changes. Setting it true posts the update notification; setting it false clears that
 * notification and removes any APK download started earlier. installUpdate enqueues the download
 * and stores its id, which is how a later setHasUpdate(false) finds the download to remove. init
 * must run first to load the stored flag; before that the flag reads false.
 */
package com.talvavo.apps.util;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.talvavo.app.R;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.ui.UpdateActivity;

/**
 * Keeps whether the server has a newer APK. A newly found update is announced by a notification
 * that opens UpdateActivity, which has the download manager fetch the APK.
 */
public class UpdateHelper {
    /**
     * The app id from resources is appended to form the download url.
     */
    private static final String URL_APK = "https://api.example/m3/apk.php?clientKey=YOUR_CLIENT_KEY&id=";
    /**
     * Mirror of the PREF_HAS_UPDATE preference, loaded by init.
     */
    private static boolean sHasUpdate;

    public static void init() {
        sHasUpdate = SharedPrefUtils.getBoolean(ShareUtils.ShareItems.PREF_HAS_UPDATE);
    }

    public static void setHasUpdate(boolean hasUpdate) {
        // An unchanged value returns at once, so a repeated true does not post the notification
        // again and a repeated false does not touch the download manager.
        if (hasUpdate == sHasUpdate) {
            return;
        }
        sHasUpdate = hasUpdate;
        SharedPrefUtils.putBoolean(ShareUtils.ShareItems.PREF_HAS_UPDATE, hasUpdate);

        Context context = TalvavoApplication.getAppContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (hasUpdate) {
            // Request code 0 with an immutable intent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, UpdateActivity.class), PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.notify_update_title))
                    .setContentText(context.getString(R.string.notify_update_text))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            // The fixed id means a later notice replaces this one and the cancel below reaches it.
            nm.notify(NotifyCode.VERSION_UPDATE.index, builder.build());
        } else {
            // The installed version is current: the notice and the downloaded APK go.
            nm.cancel(NotifyCode.VERSION_UPDATE.index);
            downloadManager(context).remove(SharedPrefUtils.getLong(ShareUtils.ShareItems.PREF_UPDATE_DOWNLOAD_ID));
            // 0 is stored so that no download id is kept once the update is gone.
            SharedPrefUtils.putLong(ShareUtils.ShareItems.PREF_UPDATE_DOWNLOAD_ID, 0);
        }
    }

    /**
     * Has the download manager fetch the APK; tapping its finished download opens the package
     * installer.
     */
    public static void installUpdate() {
        // Without a pending update nothing is downloaded.
        if (!sHasUpdate) {
            return;
        }
        Context context = TalvavoApplication.getAppContext();
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(URL_APK + context.getString(R.string.app_id)))
                .setMimeType("application/vnd.android.package-archive")
                .setTitle(context.getString(R.string.app_name))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the download's id; keeping it lets setHasUpdate(false) remove the file
        // later.
        SharedPrefUtils.putLong(ShareUtils.ShareItems.PREF_UPDATE_DOWNLOAD_ID, downloadManager(context).enqueue(request));
    }

    private static DownloadManager downloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
