/*
 * Static UI helpers in three groups: device facts, text and visibility setters, and app-template
 * pictures and settings. init measures the display once, classifies the device and keeps the
 * results in static fields; until it runs, getDeviceType answers PHONE and the two width getters
 * answer 0. The picture helpers ask TemplateUtils whether the app defines a picture, size its url
 * through Utils, and load it with Picasso, preferring a copy already cached on disk.
 * enableDisableActivities4Store uses the same screen-size test as isTablet to switch whole sets of
 * activities on or off through the PackageManager.
 */
package com.talvavo.apps.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.talvavo.app.R;
import com.talvavo.apps.ui.PictureActivity;
import com.talvavo.apps.ui.tablet.MapMultiPaneActivity;

import java.io.File;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class UIUtils {

    /**
     * Chosen once in init and returned by getDeviceType.
     */
    public enum DeviceType {
        PHONE, TABLET, GOOGLE_TV
    }

    /**
     * Longer side of the display in pixels, set by init; 0 until then.
     */
    public static int gWindowsLongestWidth;
    private static int gWindowsShortestWidth;
    /**
     * Stays PHONE until init runs.
     */
    private static DeviceType sDeviceType = DeviceType.PHONE;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Taking max and min makes both values independent of orientation: a 720 x 1280 display
        // held either way gives longest 1280 and shortest 720.
        gWindowsLongestWidth = Math.max(dm.widthPixels, dm.heightPixels);
        gWindowsShortestWidth = Math.min(dm.widthPixels, dm.heightPixels);
        // The TV test comes first, so a TV that also reports a large screen is classed GOOGLE_TV
        // rather than TABLET.
        if (isGoogleTV(context)) {
            sDeviceType = DeviceType.GOOGLE_TV;
        } else {
            sDeviceType = isTablet(context) ? DeviceType.TABLET : DeviceType.PHONE;
        }
    }

    public static DeviceType getDeviceType() {
        return sDeviceType;
    }

    public static boolean isGoogleTV(Context context) {
        return context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }

    /**
     * Masks the size bits out of screenLayout; LARGE and XLARGE count as tablet, SMALL and NORMAL
     * do not. The current configuration is read on each call, not taken from init.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static int getWindowsShortestWidth() {
        return gWindowsShortestWidth;
    }

    public static int getWindowsLongestWidth() {
        return gWindowsLongestWidth;
    }

    /**
     * Unlike the values kept by init, this is the current width and changes with orientation.
     */
    public static int getWindowsWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The context is not consulted: the multi-pane map activity is returned on every device.
     */
    public static Class<?> getMapActivityClass(Context context) {
        return MapMultiPaneActivity.class;
    }

    /**
     * The app icon AppMaterialFragment downloaded, or the launcher icon while there is none.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getActionBarIcon(Context context, String appId) {
        Resources res = context.getResources();
        // The template's icon entry decides whether a cached icon is looked for at all; the file
        // read is the one stored under the resized icon url.
        if (!TextUtils.isEmpty(TemplateUtils.getAppIcon(context, appId))) {
            Bitmap icon = BitmapFactory.decodeFile(
                    Utils.getFilePathFromUrl(context, AppHelper.getIconResizedUrl(appId)));
            // decodeFile gives null when the file is absent or cannot be decoded, which falls
            // through to the launcher icon.
            if (icon != null) {
                return new BitmapDrawable(res, icon);
            }
        }
        return res.getDrawable(R.drawable.ic_launcher);
    }

    /**
     * Draws the count on a round badge of action-icon size.
     */
    public static Drawable generateMenuIconWithCount(LayoutInflater inflater, String count) {
        Resources res = inflater.getContext().getResources();
        // 32 dp in pixels: at density 2.0 the badge is 64 x 64.
        int size = (int) (32 * res.getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        // The text is half the badge height and is centered horizontally on x = size / 2.
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so (size - ascent - descent) / 2 centers the glyphs vertically: with
        // size 64, ascent -30 and descent 8 the baseline falls at (64 + 30 - 8) / 2 = 43.
        canvas.drawText(count, size / 2f, (size - paint.ascent() - paint.descent()) / 2f, paint);
        return new BitmapDrawable(res, bitmap);
    }

    public static PullToRefreshAttacher getPullToRefreshAttacher(Activity activity) {
        return PullToRefreshAttacher.get(activity);
    }

    public static void setTextMaybeEmpty(TextView view, String text) {
        // The view serves as its own block, so an empty text hides the view itself.
        setTextMaybeEmpty(view, view, text);
    }

    /**
     * The template is formatted with the value; an empty value hides the view.
     */
    public static void setTextMaybeEmpty(Resources res, TextView view, int templateId, String text) {
        // The template is only formatted when there is a value; a null goes on to the
        // three-argument form, which hides the view.
        setTextMaybeEmpty(view, view, TextUtils.isEmpty(text) ? null : res.getString(templateId, text));
    }

    /**
     * An empty text hides the block that holds the view.
     */
    public static void setTextMaybeEmpty(TextView view, View block, String text) {
        // Visibility is set on both branches, so a block hidden by an earlier empty text shows
        // again once it gets text.
        if (TextUtils.isEmpty(text)) {
            block.setVisibility(View.GONE);
        } else {
            view.setText(text);
            block.setVisibility(View.VISIBLE);
        }
    }

    public static void setTextMaybeHtml(TextView view, String text) {
        // Text holding both '<' and '>' is parsed as HTML; the link movement method makes its
        // anchors clickable. Anything else, null included, is set as plain text.
        if (text != null && text.contains("<") && text.contains(">")) {
            view.setText(Html.fromHtml(text));
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            view.setText(text);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setActivatedCompat(View view, boolean activated) {
        // Below Honeycomb the call does nothing.
        if (hasHoneycomb()) {
            view.setActivated(activated);
        }
    }

    public static void requestPictureView(Activity activity, int position, String title,
            String[] urls, String[] captions) {
        Intent intent = new Intent(activity, PictureActivity.class);
        intent.putExtra(PictureActivity.KEY_IMAGE_URLS, urls);
        intent.putExtra(PictureActivity.KEY_IMAGE_CAPTIONS, captions);
        intent.putExtra(PictureActivity.InitBundle.TITLE, title);
        intent.putExtra(PictureActivity.InitBundle.PICTURE_SELECT, position);
        activity.startActivity(intent);
    }

    public static void requestPictureView(Activity activity, String title, String url) {
        // A single picture: shown at position 0 with no captions.
        requestPictureView(activity, 0, title, new String[] { url }, null);
    }

    public static void setUserBackground(Activity activity, ImageView view, String appId) {
        String background = TemplateUtils.getAppBackground(activity, appId);
        if (!TextUtils.isEmpty(background)) {
            // The background is requested at full portrait size with keepRatio false, so the
            // server crops it to fill; the two splash helpers below pass true and get a scaled
            // picture.
            setMaterialPicture(activity, view,
                    Utils.getMatchPortraitPanelImageUrl(activity, background, false));
        }
    }

    public static void setUserSplash(Context context, ImageView view, String appId) {
        String splash = TemplateUtils.getAppSplash(context, appId);
        if (!TextUtils.isEmpty(splash)) {
            setMaterialPicture(context, view,
                    Utils.getMatchPortraitScreenImageUrl(context, splash, true));
        }
    }

    public static void setVendorSplash(Context context, ImageView view, String appId) {
        String vendor = TemplateUtils.getVendorSplash(context, appId);
        if (!TextUtils.isEmpty(vendor)) {
            setMaterialPicture(context, view,
                    Utils.getMatchPortraitScreenImageUrl(context, vendor, true));
        }
    }

    /**
     * Loads the copy AppMaterialFragment downloaded for this url, or the url itself without one.
     */
    private static void setMaterialPicture(Context context, ImageView view, String url) {
        // The cache path is derived from the url alone, so it matches the file
        // Utils.downloadPicture writes for the same url.
        File localFile = new File(Utils.getFilePathFromUrl(context, url));
        if (localFile.exists()) {
            Picasso.with(context).load(localFile).into(view);
        } else {
            Picasso.with(context).load(url).into(view);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setupSearchMenuItem(Activity activity, Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Nothing is set up when the menu has no search item or before Honeycomb.
        if (searchItem == null || !hasHoneycomb()) {
            return;
        }
        SearchManager searchManager = (SearchManager) activity
                .getSystemService(Context.SEARCH_SERVICE);
        View searchView = searchItem.getActionView();
        // The action view may be the platform SearchView or the ActionBarSherlock one; any other
        // view is left unconfigured.
        if (searchView instanceof SearchView) {
            ((SearchView) searchView).setSearchableInfo(
                    searchManager.getSearchableInfo(activity.getComponentName()));
        } else if (searchView instanceof com.actionbarsherlock.widget.SearchView) {
            ((com.actionbarsherlock.widget.SearchView) searchView).setSearchableInfo(
                    searchManager.getSearchableInfo(activity.getComponentName()));
        }
    }

    /**
     * Enables the phone or the tablet activities of the store and of the apps, and disables the
     * others, so that only one activity answers each intent.
     */
    public static void enableDisableActivities4Store(Context context) {
        // One size test drives all four calls, so the phone and tablet sets are never both
        // enabled.
        boolean tablet = isTablet(context);
        setActivitiesEnabled(context, EnableDisable.sStorePhoneActivities, !tablet);
        setActivitiesEnabled(context, EnableDisable.sAppPhoneActivities, !tablet);
        setActivitiesEnabled(context, EnableDisable.sStoreTabletActivities, tablet);
        setActivitiesEnabled(context, EnableDisable.sAppTabletActivities, tablet);
    }

    private static void setActivitiesEnabled(Context context, Class<?>[] activities, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        for (Class<?> activity : activities) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(new ComponentName(context, activity),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Checks the boxes from the app's stored splash and background preferences.
     */
    public static void setSplashBackgroundView(Activity activity, String appId, CheckBox splash,
            CheckBox background) {
        // Index 0 holds the splash preference and index 1 the background preference.
        boolean[] prefs = TemplateUtils.getAppSplashBackgroundPref(activity, appId);
        splash.setChecked(prefs[0]);
        background.setChecked(prefs[1]);
    }

    /**
     * The parameters run background first, then splash, the reverse of the checkbox order in
     * setSplashBackgroundView.
     */
    public static void setEnableBackgroundSplash(Context context, String appId, boolean background,
            boolean splash) {
        AppHelper.setBackgroundPref(context, appId, background);
        AppHelper.setSplashPref(context, appId, splash);
    }
}
