/*
 * Robolectric test of the news tab, whose helpers are public and static so other screen tests
 * reuse them. openTab builds the home screen, clicks the sliding-menu row named for the tab, runs
 * the looper and hands back the intent that click started. The test edits the local news table so
 * it differs from the server, opens that intent in a SinglePaneActivity, and checks the list
 * before and after a pull-down. Every waiting step rests on idle, which moves the main looper
 * forward and also sleeps in real time.
 */
package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AppHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The news tab of app 1001 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    private Context mContext;
    /**
     * Read from R.string.app_id once the context is set; setUp passes it to firstRun, and the test
     * passes it to openTab.
     */
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /**
     * Each call moves main-looper time ahead 100 ms and runs what falls due, then sleeps 20 ms of
     * real time so work off the main thread can post back before the caller checks again.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    /** Opens the sliding menu of the home screen, taps the tab and returns the intent it sends. */
    public static Intent openTab(Context context, String appId, String name) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its menu and views exist
        // before the click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(context, appId))
                .setup().get();
        shadowOf(home).clickMenuItem(android.R.id.home);
        ListView menu = (ListView) home.findViewById(R.id.sliding_menu_list);
        // Every row is checked, so each row whose layout_component_name matches gets clicked; if
        // none matches, nothing starts and the method returns null.
        for (int i = 0; i < menu.getCount(); i++) {
            Cursor row = (Cursor) menu.getItemAtPosition(i);
            if (name.equals(row.getString(row.getColumnIndex("layout_component_name")))) {
                // The adapter builds a fresh row view for the click, because the list may not have
                // laid out that row yet.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
            }
        }
        idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not see it again.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits until the list shows at least the given number of rows (or the bound runs out). */
    public static void waitForRows(ListView list, int rows) throws InterruptedException {
        // At most 200 passes: at least 4 s of real sleep and 20 s of looper time. If the count
        // never gets there it returns quietly, and the caller's assert reports the shortfall.
        for (int i = 0; i < 200 && list.getCount() < rows; i++) {
            idle();
        }
    }

    /** The pull-down a user makes on a list scrolled to its top. */
    public static void pullDown(View view) {
        // All three events share the down time t and are stamped t, t+50 and t+60 ms.
        long t = SystemClock.uptimeMillis();
        // 200 dp in pixels: 200 at density 1.0, 400 at density 2.0.
        float far = 200 * view.getResources().getDisplayMetrics().density;
        // x stays at 10 and only y grows, so the gesture is a straight vertical pull.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + far, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 10 + far, 0));
    }

    /**
     * Builds a new view for the position instead of reading a laid-out child, so rows off screen
     * can be read too.
     */
    private static String rowTitle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void newsTabListsTheNewsAndPullToRefreshSyncsThem() throws Exception {
        Intent tab = openTab(mContext, mAppId, "News");
        Uri newsUri = tab.getData();
        // Since the last sync the server dropped one news (left here) and added one (gone here).
        String layoutId = ScheduleContract.Apps.getLayoutId(newsUri);
        // The row for news 4002 is read only to serve as a template for the extra row.
        Cursor row = mContext.getContentResolver().query(ScheduleContract.News.buildNewsUri("4002"),
                null, null, null, null);
        row.moveToFirst();
        ContentValues stale = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(row, stale);
        // The copied _id is dropped so the insert does not reuse the template row's key.
        stale.remove("_id");
        stale.put("news_id", "9999");
        stale.put("news_title", "Old news");
        // Order 9 is meant to place the extra row last; with 4002 deleted and 9999 added there are
        // still 4 rows, and "Old news" is expected at index 3.
        stale.put("news_order", 9);
        mContext.getContentResolver().insert(ScheduleContract.Apps.buildNewsUri(mAppId, layoutId, "9999"), stale);
        mContext.getContentResolver().delete(ScheduleContract.News.buildNewsUri("4002"), null, null);

        SinglePaneActivity screen = Robolectric.buildActivity(SinglePaneActivity.class, tab).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // waitForRows can give up early, so the exact count of 4 is asserted afterwards.
        waitForRows(list, 4);
        assertEquals(4, list.getCount());
        assertEquals("Spring sale", rowTitle(list, 0));
        assertEquals("Old news", rowTitle(list, 3));

        pullDown(list);
        // Polls until row 1 reads "Baking class", the sign that the refresh has finished; rowTitle
        // builds a new view on every pass.
        for (int i = 0; i < 200 && !"Baking class".equals(rowTitle(list, 1)); i++) {
            idle();
        }

        // The count stays 4 because the sync removes one row and brings one back; index 3 is now
        // the server's last news item.
        assertEquals(4, list.getCount());
        assertEquals("Spring sale", rowTitle(list, 0));
        assertEquals("Baking class", rowTitle(list, 1));
        assertEquals("Our baking notes", rowTitle(list, 3));
    }
}
