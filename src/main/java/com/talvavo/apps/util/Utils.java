/*
 * Static helpers used across the app: parallel AsyncTask start, input checks, network state,
 * server-sized image urls, a disk cache keyed by url, picture downloads and saving, notifications,
 * timestamps, version info, stored passwords, clipboard and home-screen shortcuts.
 * getFilePathFromUrl ties the cache together: downloadPicture writes to that path, and readers
 * such as UIUtils and addAppShortcut look for a file there, falling back when it is missing.
 * Timestamps use one pattern both to produce text and to parse it.
 */
package com.talvavo.apps.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;

import com.talvavo.app.R;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.sync.NotifyCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    /** Dates of the clinic calendar, e.g. "2014-03-21". */
    public static final SimpleDateFormat TALVAVO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Timestamps as the server sends them and as they are stored, e.g. "2014-03-21 09:30:00". */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // The thread pool lets tasks run in parallel.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static boolean isHoneycombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A phone number used as login id: digits only, 8 to 15 of them, an optional leading "+". */
    public static boolean isValidPhone(String phone) {
        // For example "+12345678" passes with eight digits, while "1234567" (seven) and "123-4567"
        // (a dash) fail.
        return !TextUtils.isEmpty(phone) && phone.matches("\\+?[0-9]{8,15}");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and the answer is false.
        return info != null && info.isConnected();
    }

    /**
     * Asks the server for the picture at w x h pixels (0 = follow the other side): scaled to fit
     * when keepRatio, else cropped to fill. Local paths are returned as they are.
     */
    public static String getResizedImageUrl(String url, int w, int h, boolean keepRatio) {
        // Null and anything not starting with "http" (https included in the match) come back
        // unchanged.
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        // Size parameters are stripped first, so resizing an already resized url replaces them
        // rather than adding more: "p.jpg?id=7&w=10" becomes "p.jpg?id=7", then
        // "p.jpg?id=7&w=100&h=200&crop=1".
        String base = getDefaulSizedImageUrl(url);
        return base + (base.indexOf('?') < 0 ? "?" : "&") + "w=" + w + "&h=" + h
                + (keepRatio ? "" : "&crop=1");
    }

    public static String getResizedImageUrl(String url, int w, int h) {
        return getResizedImageUrl(url, w, h, false);
    }

    /** The url without the size parameters of {@link #getResizedImageUrl}. */
    public static String getDefaulSizedImageUrl(String url) {
        // Null and urls without a query come back unchanged.
        final int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        char sep = '?';
        // Empty pieces from "&&" and pieces starting "w=", "h=" or "crop=" are dropped; "hash=1"
        // stays, since it does not start with "h=". The first kept piece gets '?' and later ones
        // '&', so "p.jpg?w=5&id=3" becomes "p.jpg?id=3".
        for (String param : url.substring(q + 1).split("&")) {
            if (param.length() == 0 || param.startsWith("w=") || param.startsWith("h=")
                    || param.startsWith("crop=")) {
                continue;
            }
            sb.append(sep).append(param);
            sep = '&';
        }
        return sb.toString();
    }

    /** The picture sized to the screen held upright. */
    public static String getMatchPortraitScreenImageUrl(Context context, String url, boolean keepRatio) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The shorter side is the width and the longer the height in either orientation: a 1280 x
        // 720 landscape screen asks for w=720&h=1280.
        return getResizedImageUrl(url, Math.min(dm.widthPixels, dm.heightPixels),
                Math.max(dm.widthPixels, dm.heightPixels), keepRatio);
    }

    /** The picture sized for a full panel in portrait, which spans the screen. */
    public static String getMatchPortraitPanelImageUrl(Context context, String url, boolean keepRatio) {
        // Gives the same size as the full screen.
        return getMatchPortraitScreenImageUrl(context, url, keepRatio);
    }

    public static File getCacheDir(Context context) {
        // getExternalCacheDir gives null when external storage is unavailable; the internal cache
        // is used then.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getPublicPicturesDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir;
    }

    /** Where {@link #downloadPicture} keeps the picture of this url. */
    public static String getFilePathFromUrl(Context context, String url) {
        // The file name is the MD5 hex of the url, so one url always maps to one path within the
        // chosen cache dir.
        return new File(getCacheDir(context), hashKeyForDisk(url)).getPath();
    }

    /**
     * Downloads the url to {@link #getFilePathFromUrl}; the file appears only once complete.
     * Blocks, so call it off the main thread.
     */
    public static void downloadPicture(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File target = new File(getFilePathFromUrl(context, url));
        // Bytes go to a ".part" file renamed at the end, so a check for the final file never finds
        // half a download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 reply returns before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.LOGW(TAG, "Download failed (" + conn.getResponseCode() + "): " + url);
                return;
            }
            // The cache dir is created if absent.
            target.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // The rename puts the finished file under its final name.
            part.renameTo(target);
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Download failed: " + url, e);
            // An IOException removes the partial file, leaving no final file behind.
            part.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** MD5 of the key in hex, usable as a file name. */
    public static String hashKeyForDisk(String key) {
        try {
            // MD5 gives 16 bytes, so 32 hex chars; "%02x" pads each byte, so 0x0a gives "0a".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(key.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback name: the decimal String.hashCode, which may carry a minus sign.
            return String.valueOf(key.hashCode());
        } catch (IOException e) {
            // UnsupportedEncodingException from getBytes is an IOException.
            return String.valueOf(key.hashCode());
        }
    }

    /** Writes the bitmap to dir/name; null when it cannot be written. */
    public static File saveBitmap(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            OutputStream out = new FileOutputStream(file);
            // Quality 100; PNG, being lossless, ignores it.
            bitmap.compress(format, 100, out);
            out.close();
            return file;
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Cannot save bitmap to " + file, e);
            return null;
        }
    }

    public static void scanMediaConnection(Context context, File file) {
        // Lets the media store index the new file; no MIME types and no callback are given.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Notifies that the picture is saved; tapping it views the picture. */
    public static void showNotificationDownloadCompleted(Uri uri) {
        Context context = TalvavoApplication.getAppContext();
        // Tapping opens any viewer that handles images for this uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, view, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notify_picture_saved))
                .setContentText(uri.getLastPathSegment())
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each new notice replaces the previous one.
        nm.notify(NotifyCode.VIEW_IMAGE.index, builder.build());
    }

    /** Draws the activity's window into a PNG in the cache dir. */
    public static File takeScreenshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on zero width or height, as with a decor view not yet laid
        // out, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = saveBitmap(bitmap, getCacheDir(activity).getPath(), "screenshot.png", Bitmap.CompressFormat.PNG);
        // The pixels are already in the file, so the bitmap is freed at once.
        bitmap.recycle();
        // Callers get a File either way; after a failed write it names a file that may be absent
        // or left from an earlier screenshot.
        return file != null ? file : new File(getCacheDir(activity), "screenshot.png");
    }

    public static String getTimeNow() {
        // A new formatter each call, in the device's time zone, e.g. "2014-03-21 09:30:00".
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
    }

    /** Milliseconds of a server timestamp; 0 when it cannot be read. */
    public static long parseDateToMilliseconds(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            // The text is read in the device's time zone, so the same string gives different
            // milliseconds in different zones.
            return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            LogUtils.LOGW(TAG, "Unreadable date: " + date);
            return 0;
        }
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version name when the package info cannot be found.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Version code 0 when the package info cannot be found.
            return 0;
        }
    }

    /** The text of a raw resource. */
    public static String loadResourceJson(Context context, int rawRes) throws IOException {
        // The whole resource is read into memory and decoded as UTF-8; the stream is closed even
        // when reading throws.
        InputStream in = context.getResources().openRawResource(rawRes);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The private-app password as it is stored (Base64), so that {@link #getRawPassword} can
     * give it back for sharing.
     */
    public static String encryptPassword(String password) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line breaks;
        // getRawPassword decodes with the same flags.
        return Base64.encodeToString(password.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The password stored by {@link #encryptPassword}; null when none or unreadable. */
    public static String getRawPassword(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        try {
            // Input that is not valid Base64 makes decode throw IllegalArgumentException, turned
            // into null.
            return new String(Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** True when a password verified by the server is stored ("" after the server reset it). */
    public static boolean isPasswordCorrect(String encrypted) {
        // A stored "" or unreadable text gives false.
        return !TextUtils.isEmpty(getRawPassword(encrypted));
    }

    public static void copyToClipBoard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** Closes every activity of the application's task. */
    public static void endApplication(Activity activity) {
        // Finishes this activity and those below it in the task that share its affinity.
        ActivityCompat.finishAffinity(activity);
    }

    /**
     * Puts a launcher shortcut that opens the app (className with the app id) on the home
     * screen, with the app's icon when it has been downloaded.
     */
    public static void addAppShortcut(Activity activity, FragmentManager fm, String className, String appId) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClassName(activity, className);
        // The app id goes in as extras so the launched activity opens that app.
        launch.putExtras(TemplateUtils.putAppId(appId));
        // NEW_TASK is needed to start from a launcher; CLEAR_TOP drops activities above an
        // existing instance.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String name = TemplateUtils.getAppName(activity, appId);
        // The icon is the cached resized icon file; null when it is not cached or cannot be
        // decoded.
        Bitmap icon = BitmapFactory.decodeFile(getFilePathFromUrl(activity, AppHelper.getIconResizedUrl(appId)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
            // The id "app_" plus the app id gives each app one shortcut id, so a repeated request
            // refers to the same shortcut.
            ShortcutInfo info = new ShortcutInfo.Builder(activity, "app_" + appId)
                    .setShortLabel(name)
                    .setIcon(icon != null ? Icon.createWithBitmap(icon) : Icon.createWithResource(activity, R.drawable.ic_launcher))
                    .setIntent(launch)
                    .build();
            // requestPinShortcut asks the launcher to pin it; no callback is passed.
            sm.requestPinShortcut(info, null);
        } else {
            // Before Android O, the shortcut is requested with the launcher's INSTALL_SHORTCUT
            // broadcast.
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            if (icon != null) {
                // The decoded bitmap goes as the icon; without one, the launcher icon is passed by
                // resource.
                add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            } else {
                add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
            }
            activity.sendBroadcast(add);
        }
    }
}
