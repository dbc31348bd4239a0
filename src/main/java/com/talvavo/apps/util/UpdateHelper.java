package com.talvavo.apps.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.talvavo.app.R;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.ui.UpdateActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Keeps whether the server has a newer APK. A newly found update is announced by a notification
 * that opens UpdateActivity, which downloads the APK and hands it to the package installer.
 */
public class UpdateHelper {
    private static final String TAG = "UpdateHelper";
    private static final String URL_APK = "http://app-share.example/app_v4.php?id=";
    private static boolean sHasUpdate;

    public static void init() {
        sHasUpdate = SharedPrefUtils.getBoolean(ShareUtils.ShareItems.PREF_HAS_UPDATE);
    }

    public static void setHasUpdate(boolean hasUpdate) {
        if (hasUpdate == sHasUpdate) {
            return;
        }
        sHasUpdate = hasUpdate;
        SharedPrefUtils.putBoolean(ShareUtils.ShareItems.PREF_HAS_UPDATE, hasUpdate);

        Context context = TalvavoApplication.getAppContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (hasUpdate) {
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, UpdateActivity.class), PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.notify_update_title))
                    .setContentText(context.getString(R.string.notify_update_text))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            nm.notify(NotifyCode.VERSION_UPDATE.index, builder.build());
        } else {
            nm.cancel(NotifyCode.VERSION_UPDATE.index);
        }
    }

    /**
     * Downloads the APK of this app off the main thread, then starts the package installer on it.
     */
    public static void installUpdate() {
        if (!sHasUpdate) {
            return;
        }
        final Context context = TalvavoApplication.getAppContext();
        final String url = URL_APK + TemplateUtils.getAppId();
        Utils.executeAsyncTask(new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File apk = new File(Utils.getCacheDir(context), "update.apk");
                try {
                    FileUtils.copyURLToFile(new URL(url), apk, 15000, 60000);
                    return apk;
                } catch (IOException e) {
                    LogUtils.LOGW(TAG, "Update download failed: " + url, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File apk) {
                if (apk != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }
            }
        }, (Void) null);
    }
}
