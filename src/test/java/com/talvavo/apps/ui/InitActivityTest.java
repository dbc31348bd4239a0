/*
 * Tests InitActivity, the launcher, with the app id read from resources. setUp clears SyncUnit's
 * unit map before each test. nextStartedActivity runs the main looper in 100 ms steps, with short
 * real sleeps, until the launcher starts another activity or the rounds run out. The tests cover a
 * full first-run download ending at Home, a missing vendor logo, the splash dialog's timed flip
 * and close, a private app routed through PrivateActivity, and an offline launch that closes with
 * a toast.
 */
package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher against the replacement server (app 1001, "Corner Bakery", public).
 */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        // Units cached by an earlier test hold that test's context.
        SyncUnit.cleanUnitMap();
    }

    /** Runs the main looper, its clock and the app's threads until the activity starts another. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        // At most 600 rounds, which is 60 s of looper time and about 12 s of sleeping. On timeout
        // the method returns null, so a caller's getComponent() then throws.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void firstRunDownloadsTheAppThenOpensHome() throws Exception {
        // setupActivity is given no intent, so the launcher works from the app id it is configured
        // with.
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        Intent home = nextStartedActivity(init);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(mAppId, home.getStringExtra("this.app.id"));
        assertTrue(init.isFinishing());
        assertEquals(mAppId, TemplateUtils.getAppId());
        // After the first run, the stored init timestamp must differ from -1.
        assertNotEquals(-1, AppHelper.getInitProcessTimestamp(mContext, mAppId));
        assertEquals("Corner Bakery", AppHelper.getAppName(mAppId));
        Cursor news = AppHelper.getLayoutComponent(mAppId, "NEWS");
        assertTrue(news.moveToFirst());
        Cursor rows = mContext.getContentResolver().query(
                ScheduleContract.Apps.buildNewsListUri(mAppId, news.getString(0)), null, null, null, null);
        assertTrue(rows.getCount() > 0);
        // The splash image for portrait screens must already exist as a downloaded file at the
        // path derived from its URL.
        String splash = Utils.getMatchPortraitScreenImageUrl(mContext, TemplateUtils.getAppSplash(mContext, mAppId), true);
        assertTrue(new File(Utils.getFilePathFromUrl(mContext, splash)).exists());
    }

    @Test
    public void appWithoutAVendorLogoStillOpensHome() throws Exception {
        // The app's row is stored, without a vendor logo, and its first-run download is still to do.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
        ContentValues noLogo = new ContentValues();
        noLogo.put("app_layout_vendor_logo", "");
        // The vendor logo column is set to an empty string for this app's layout row.
        mContext.getContentResolver().update(ScheduleContract.Apps.buildAppLayoutUri(mAppId), noLogo, null, null);
        AppHelper.updateAppLayout(mContext, mAppId);

        InitActivity init = Robolectric.setupActivity(InitActivity.class);

        assertEquals(HomeActivity.class.getName(), nextStartedActivity(init).getComponent().getClassName());
    }

    @Test
    public void splashFlipsFromVendorToAppSplashAndCloses() throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashDialog);
        // The first image of the splash dialog is shown right after launch.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_talvavo).getVisibility());

        // After 3 s of looper time the dialog has swapped to the second image. Ten more seconds
        // close it, and the launcher then goes on to Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.findViewById(R.id.iv_talvavo).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_user).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(splash.isShowing());
        assertEquals(HomeActivity.class.getName(), nextStartedActivity(init).getComponent().getClassName());
    }

    @Test
    public void privateAppAsksForItsPasswordFirst() throws Exception {
        // This device has the app already, and the app went private.
        TemplateUtils.setAppId(mAppId);
        // The first-run sync runs directly rather than through the launcher. The privacy flag is
        // then updated and an init timestamp stored, so the launcher starts on an app it already
        // has.
        new SyncHelper(mContext).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        AppHelper.updatePrivacy(mContext, mAppId, false);
        AppHelper.updateInitProcessTimestamp(mContext, mAppId, System.currentTimeMillis());

        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        Intent next = nextStartedActivity(init);

        assertEquals(PrivateActivity.class.getName(), next.getComponent().getClassName());
        // PrivateActivity carries the intent to open after the password step, and that intent must
        // target Home.
        Intent finish = next.getParcelableExtra(AuthenticatorActivity.EXTRA_FINISH_INTENT);
        assertEquals(HomeActivity.class.getName(), finish.getComponent().getClassName());
        // Home, as the store's enter opens it, hands the app to InitActivity first.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, finish).setup().get();
        assertTrue(home.isFinishing());
        Intent reopen = shadowOf(home).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(mAppId, reopen.getStringExtra("this.app.id"));
    }

    @Test
    public void appUnsetWhileOfflineClosesInsteadOfOpeningHome() throws Exception {
        // The app was downloaded, then a push changed its layout, and the device is offline.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
        AppHelper.updateAppLayout(mContext, mAppId);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks the
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);

        final InitActivity init = Robolectric.setupActivity(InitActivity.class);

        // Waits until the launcher finishes by itself. It must start nothing and must show the
        // offline toast.
        MessageFragmentTest.waitFor(() -> init.isFinishing());
        assertNull(shadowOf(init).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
    }
}
