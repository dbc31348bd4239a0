/*
 * Checks the check-in screen that is reached from the about page's check-in button, using
 * Robolectric's location shadows. location() sets the location switch, the GPS provider and an
 * optional simulated fix. openCheckIn goes through AboutFragmentTest.openAbout, so the screen is
 * built from the intent the button really sends. One test posts a check-in and expects the list to
 * grow by exactly one row. The other steps through the three preconditions, in order, and reads
 * the latest toast after each step.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.phone.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Checking in at the shop of app 1001 from its about page.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInListFragmentTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** The location setting, and the fix the device has, if any. */
    private void location(boolean on, Location fix) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (fix != null) {
            shadowOf(lm).simulateLocation(fix);
        }
    }

    private CheckInListActivity openCheckIn() throws Exception {
        // The activity is built from the button's started intent rather than from a hand-made one,
        // so the extras the about page adds are part of what is tested.
        AboutActivity about = AboutFragmentTest.openAbout(mContext, mAppId);
        ((ViewGroup) about.findViewById(R.id.block_about_contact)).getChildAt(1)
                .findViewById(R.id.btn_about_check_in).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        return Robolectric.buildActivity(CheckInListActivity.class, intent).setup().get();
    }

    private static ListView waitForList(CheckInListActivity screen) throws Exception {
        // Polls up to 200 idles until the list has an adapter. The list is returned either way, so
        // callers read a count of 0 if loading never finished.
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            idle();
        }
        return list;
    }

    @Test
    public void checkInPostsTheLastFixAndTheListShowsIt() throws Exception {
        signIn("demo@talvavo.example", "demo1234");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.5654);
        fix.setTime(System.currentTimeMillis());
        location(true, fix);

        CheckInListActivity screen = openCheckIn();
        ListView list = waitForList(screen);
        // The count taken before the menu tap is the baseline. The loop waits for any change, then
        // the assertion requires exactly one more row.
        int before = list.getCount();
        shadowOf(screen).clickMenuItem(R.id.menu_check_in);
        for (int i = 0; i < 200 && list.getCount() == before; i++) {
            idle();
        }

        assertEquals(before + 1, list.getCount());
        // The format string is filled with an empty argument and trimmed, so only the fixed prefix
        // of the new first row's text is compared.
        assertTrue(list.getItemAtPosition(0).toString().startsWith(
                mContext.getString(R.string.check_in_list_item, "").trim()));
    }

    @Test
    public void checkInNeedsLocationSigningInAndAFix() throws Exception {
        // Order matters. Location off should finish the screen with the location toast. Location
        // on without a sign-in should finish it with the login toast. Only after signing in does
        // the screen stay open.
        location(false, null);
        assertTrue(openCheckIn().isFinishing());
        assertEquals(mContext.getString(R.string.description_location_service_first), ShadowToast.getTextOfLatestToast());

        location(true, null);
        assertTrue(openCheckIn().isFinishing());
        assertEquals(mContext.getString(R.string.description_login_first), ShadowToast.getTextOfLatestToast());

        signIn("demo@talvavo.example", "demo1234");
        CheckInListActivity screen = openCheckIn();
        waitForList(screen);
        // The list is loaded here, but setUp-like state still lacks a fix because location(true,
        // null) simulated none, so the check-in should toast that no location is known.
        shadowOf(screen).clickMenuItem(R.id.menu_check_in);
        assertEquals(mContext.getString(R.string.description_no_location_now), ShadowToast.getTextOfLatestToast());
    }
}
